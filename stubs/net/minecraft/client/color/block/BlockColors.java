// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** Each tinted block has one tint source, at index 0. */
public final class BlockColors {
    public BlockTintSource getTintSource(BlockState state, int index) {
        int tint = state.getBlock().tint;
        return tint == -1 || index != 0 ? null : (s, level, pos) -> tint;
    }
}
