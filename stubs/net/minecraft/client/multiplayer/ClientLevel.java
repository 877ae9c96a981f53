// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;

/** One dimension: its chunks of blocks, the set of chunks loaded on the client, and its biome. */
public final class ClientLevel {
    private final ResourceKey dimension;
    private final DimensionType type;
    private final Holder biome;
    private final Map<ChunkPos, LevelChunk> chunks;
    public final Set<ChunkPos> loaded = new HashSet<>();

    public ClientLevel(String dimension, boolean hasCeiling, String biome, Map<ChunkPos, LevelChunk> chunks) {
        this.dimension = new ResourceKey(Identifier.tryParse(dimension));
        this.type = new DimensionType(hasCeiling);
        this.biome = new Holder(new ResourceKey(Identifier.tryParse(biome)));
        this.chunks = chunks;
    }

    public ResourceKey dimension() { return dimension; }

    public DimensionType dimensionType() { return type; }

    public Holder getBiome(BlockPos pos) { return biome; }

    public LevelChunk chunkAt(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), LevelChunk::new);
    }

    /** Changes a block, then marks it dirty and reports it updated, as the game does. */
    public void setBlock(BlockPos pos, BlockState state) {
        BlockState old = chunkAt(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        setBlocksDirty(pos, old, state);
        sendBlockUpdated(pos, old, state, 3);
    }

    public void setBlocksDirty(BlockPos pos, BlockState old, BlockState state) {}

    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState state, int flags) {}

    public ChunkSource getChunkSource() { return chunkSource; }

    private final ChunkSource chunkSource = new ChunkSource();

    public final class ChunkSource {
        /** Only chunks loaded on the client are returned. */
        public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean create) {
            return loaded.contains(new ChunkPos(chunkX, chunkZ)) ? chunkAt(chunkX, chunkZ) : null;
        }
    }
}
