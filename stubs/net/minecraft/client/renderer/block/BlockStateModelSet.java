// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.level.block.state.BlockState;

/** Each visible block has one upward face with its flat sprite; invisible ones have none. */
public final class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, s -> {
            var block = s.getBlock();
            var sprite = new TextureAtlasSprite(block.spriteColor);
            List<BakedQuad> quads = block.spriteColor == 0 || block.isFluid() ? List.of()
                    : List.of(BakedQuad.top(block.topHeight, sprite, block.tint == -1 ? -1 : 0));
            return new BlockStateModel(new BlockStateModelPart(quads), new BlockStateModel.Material(sprite));
        });
    }
}
