/*
 * Decides which block states count for the map: every state but air, light, barrier and structure
 * void, plus any state holding fluid.
 */
package dev.melrenex.fabric;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class BlockFilter {
    private BlockFilter(){}

    static boolean isEmptyModel(BlockState state) {
        return state.isAir() || state.is(Blocks.LIGHT) || state.is(Blocks.BARRIER) || state.is(Blocks.STRUCTURE_VOID);
    }

    static boolean matches(BlockState state) {
        return !isEmptyModel(state) || !state.getFluidState().isEmpty();
    }
}
