// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** 16x16 columns from y -64 to 319; unset blocks are air. */
public final class LevelChunk {
    /**
     * Fixed world height; in Minecraft a chunk's vertical range comes from its level's dimension.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    private final ChunkPos pos;
    private final Map<Integer, BlockState> blocks = new HashMap<>();
    private final int[] tops = new int[256];

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
        java.util.Arrays.fill(tops, MIN_Y - 1);
    }

    public ChunkPos getPos() { return pos; }

    public int getMinY() { return MIN_Y; }

    private static int index(int x, int y, int z) { return (y - MIN_Y) << 8 | (z & 15) << 4 | (x & 15); }

    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) return Blocks.AIR.defaultBlockState();
        return blocks.getOrDefault(index(pos.getX(), pos.getY(), pos.getZ()), Blocks.AIR.defaultBlockState());
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(index(pos.getX(), pos.getY(), pos.getZ()));
        else blocks.put(index(pos.getX(), pos.getY(), pos.getZ()), state);
        int column = (pos.getZ() & 15) << 4 | (pos.getX() & 15);
        if (!state.isAir()) tops[column] = Math.max(tops[column], pos.getY());
        else if (tops[column] == pos.getY()) {
            int y = pos.getY();
            while (y >= MIN_Y && !blocks.containsKey(index(pos.getX(), y, pos.getZ()))) y--;
            tops[column] = y;
        }
        return old;
    }

    /** The y of the highest non-air block of the column, or one below the floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, so every type reads the same column top.
        return tops[(z & 15) << 4 | (x & 15)];
    }
}
