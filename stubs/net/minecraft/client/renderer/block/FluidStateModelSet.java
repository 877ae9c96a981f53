// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

/** The one fluid is water. */
public final class FluidStateModelSet {
    private final FluidModel water = new FluidModel(
            new BlockStateModel.Material(new TextureAtlasSprite(Blocks.WATER.spriteColor)),
            (state, level, pos) -> Blocks.WATER.tint);

    public FluidModel get(FluidState state) { return water; }
}
