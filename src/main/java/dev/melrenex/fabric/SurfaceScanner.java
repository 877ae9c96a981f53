/*
 * Finds, within one chunk column, the top block that passes BlockFilter and the opaque surface
 * beneath it. findTopBlockY gives the starting point. findSurfaceY walks down from there and calls
 * back into findTopBlockY to skip blocks the filter rejects, while isOpaqueBlock decides where the
 * walk stops.
 */
package dev.melrenex.fabric;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Client-side column scanning: top-block and surface-Y search. */
final class SurfaceScanner {
    private SurfaceScanner() {}

    /** Y of the topmost block matching {@link BlockFilter}, searching down from startY (may return below minY). */
    static int findTopBlockY(LevelChunk chunk, int x, int startY, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, startY, z);
        // When no block matches, the result is minY - 1.
        int y = startY;
        int minY = chunk.getMinY();
        while (y >= minY && !BlockFilter.matches(chunk.getBlockState(pos))) {
            pos.setY(--y);
        }
        return y;
    }

    /**
     * The topmost opaque surface at or below candidateSurfaceY in this column,
     * walking down through ignored/translucent blocks.
     */
    static int findSurfaceY(Minecraft client, LevelChunk chunk, int x, int candidateSurfaceY, int z) {
        // The walk goes at most 32 blocks below the start and never below the chunk's minimum Y.
        int minAllowedY = Math.max(chunk.getMinY(), candidateSurfaceY - 32);
        int y = candidateSurfaceY;
        while (y > minAllowedY) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = chunk.getBlockState(pos);
            // The walk also ends at air, returning that Y, just as it does at an opaque matching
            // block.
            if (state.isAir() || (BlockFilter.matches(state) && isOpaqueBlock(client, state, pos))) break;

            BlockState below = chunk.getBlockState(pos.below());
            // Jumps over a run of rejected blocks to the next matching one; if none remains, the
            // current Y is returned.
            if (!BlockFilter.matches(below)) {
                int nextFilteredY = findTopBlockY(chunk, x, y - 1, z);
                if (nextFilteredY < chunk.getMinY()) break;
                y = nextFilteredY;
                continue;
            }
            y--;
        }
        return y;
    }

    private static boolean isOpaqueBlock(Minecraft client, BlockState state, BlockPos pos) {
        // Fluids and leaves count as opaque, and a block that neither occludes nor collides does
        // not.
        if (!state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES)) return true;
        if (!state.canOcclude() && state.getCollisionShape(client.level, pos).isEmpty()) return false;
        VoxelShape shape = state.getShape(client.level, pos);
        if (Block.isShapeFullBlock(shape)) return true;

        // Stretches each box to full height, so the shape counts as opaque when its boxes together
        // cover the whole 1x1 footprint. A bottom slab passes; a fence post does not.
        VoxelShape footprint = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            footprint = Shapes.or(footprint, Shapes.box(box.minX, 0, box.minZ, box.maxX, 1, box.maxZ));
        }
        return Block.isShapeFullBlock(footprint);
    }
}
