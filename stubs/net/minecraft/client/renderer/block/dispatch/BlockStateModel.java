// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public record BlockStateModel(BlockStateModelPart part, Material particleMaterial) {
    public record Material(TextureAtlasSprite sprite) {}

    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) { parts.add(part); }
}
