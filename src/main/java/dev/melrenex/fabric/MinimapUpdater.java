/*
 * Keeps minimap tiles in step with the loaded chunks around the player, in levels without a
 * ceiling. Chunk load, chunk unload and block-change events feed a ColumnQueue. update is called
 * repeatedly and works under a time budget: it scans the square of chunks around the player ring
 * by ring for untracked chunks, and re-enqueues every tracked chunk when BlockModelCache reports
 * new models. It then polls columns, finds each column's top and surface blocks, and writes a
 * layered palette into the TileCache. The tracked chunk map and the queue are tied to one level
 * and one TileCache, and switching either resets them.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.ColumnQueue;
import dev.melrenex.core.Palette;
import dev.melrenex.core.Tile;
import dev.melrenex.core.TileCache;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public final class MinimapUpdater {
    private static final int MAX_RADIUS = 32;
    /**
     * Holds indices into a 65x65 grid, ordered by Chebyshev distance from its centre; index 2112
     * (32*65+32) is the centre and comes first. Stream sorting is stable for ordered input, so
     * entries within a ring stay in grid order, and the first (2r+1)^2 entries are exactly rings 0
     * through r.
     */
    private static final int[] SPIRAL_OFFSETS = IntStream.range(0, (MAX_RADIUS * 2 + 1) * (MAX_RADIUS * 2 + 1))
            .boxed().sorted(Comparator.comparingInt(i -> {
                int ox = i % (MAX_RADIUS * 2 + 1) - MAX_RADIUS;
                int oz = i / (MAX_RADIUS * 2 + 1) - MAX_RADIUS;
                return Math.max(Math.abs(ox), Math.abs(oz));
            })).mapToInt(Integer::intValue).toArray();

    private final ColumnQueue queue = new ColumnQueue();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final BlockQuadCache paletteCache = new BlockQuadCache();
    private ClientLevel level;
    private TileCache source;
    private int centerChunkX;
    private int centerChunkZ;
    /**
     * -1 means no centre has been set yet, which isReady treats as not ready.
     */
    private int radius = -1;
    /**
     * Position in SPIRAL_OFFSETS reached by the current scan; it goes back to 0 whenever the
     * centre or the radius changes.
     */
    private int scanIndex;
    private long lastModelVersion = -1;
    public long lastUpdateNanos;
    public long totalUpdates;
    public int updatedThisUpdate;

    public int getQueueSize() { return queue.size(); }

    public boolean isReady() {
        // Ready only once the whole square for the current radius has been scanned and no column
        // is pending.
        return radius >= 0 && scanIndex >= (radius * 2 + 1) * (radius * 2 + 1) && queue.pendingCount() == 0;
    }

    public void reset() {
        level = null;
        source = null;
        chunks.clear();
        queue.clear();
        radius = -1;
        lastModelVersion = -1;
        lastUpdateNanos = 0;
        totalUpdates = 0;
        updatedThisUpdate = 0;
    }

    private boolean isInRange(int chunkX, int chunkZ) {
        return Math.abs(chunkX - centerChunkX) <= radius && Math.abs(chunkZ - centerChunkZ) <= radius;
    }

    public void onChunkLoaded(ClientLevel world, LevelChunk chunk) {
        // Ceiling levels are ignored here and in update, so nothing is tracked for them.
        if (world != level || world.dimensionType().hasCeiling()) return;
        int cx = chunk.getPos().getMinBlockX() >> 4;
        int cz = chunk.getPos().getMinBlockZ() >> 4;
        if (!isInRange(cx, cz)) return;
        chunks.put(Tile.key(cx, cz), chunk);
        queue.enqueueChunk(cx, cz);
    }

    public void onChunkUnloaded(ClientLevel world, LevelChunk chunk) {
        if (world != level) return;
        int cx = chunk.getPos().getMinBlockX() >> 4;
        int cz = chunk.getPos().getMinBlockZ() >> 4;
        // Removes the entry only when the stored chunk is this same object, so unloading a stale
        // copy does not drop a newer chunk.
        if (!chunks.remove(Tile.key(cx, cz), chunk)) return;
        queue.removeChunk(cx, cz);
    }

    public void blockChanged(ClientLevel world, BlockPos pos) {
        if (world != level || world.dimensionType().hasCeiling()) return;
        if (chunks.get(Tile.key(pos.getX() >> 4, pos.getZ() >> 4)) == null) return;
        // Queues the changed column and its four edge neighbours, and only when the column's chunk
        // is tracked.
        queue.enqueueColumn(pos.getX(), pos.getZ());
        queue.enqueueColumn(pos.getX() - 1, pos.getZ());
        queue.enqueueColumn(pos.getX() + 1, pos.getZ());
        queue.enqueueColumn(pos.getX(), pos.getZ() - 1);
        queue.enqueueColumn(pos.getX(), pos.getZ() + 1);
    }

    public void update(Minecraft client, TileCache cachedSource, int maxUpdates) {
        long start = System.nanoTime();
        updatedThisUpdate = 0;
        // Cleared first so that an early return reports no time and no updates.
        lastUpdateNanos = 0;
        if (client.level == null || client.player == null) return;
        if (level != client.level || source != cachedSource) {
            reset();
            level = client.level;
            source = cachedSource;
        }
        if (level.dimensionType().hasCeiling()) return;

        int playerChunkX = client.player.getBlockX() >> 4;
        int playerChunkZ = client.player.getBlockZ() >> 4;
        // For example, a render distance of 40 gives radius 32, and a render distance of 1 gives
        // radius 2.
        int nextRadius = Math.clamp(client.options.getEffectiveRenderDistance(), 2, MAX_RADIUS);
        if (playerChunkX != centerChunkX || playerChunkZ != centerChunkZ || radius != nextRadius) {
            centerChunkX = playerChunkX;
            centerChunkZ = playerChunkZ;
            radius = nextRadius;
            scanIndex = 0;
            queue.setCenter(playerChunkX, playerChunkZ);

            Iterator<Map.Entry<Long, LevelChunk>> iterator = chunks.entrySet().iterator();
            while (iterator.hasNext()) {
                long key = iterator.next().getKey();
                // Reads the chunk x from the high 32 bits of the key and the chunk z from the low
                // 32 bits.
                int cx = (int) (key >> 32);
                int cz = (int) key;
                if (!isInRange(cx, cz)) {
                    iterator.remove();
                    queue.removeChunk(cx, cz);
                }
            }
        }

        int scanLimit = (radius * 2 + 1) * (radius * 2 + 1);
        // Scans at most 64 grid cells per call and stops once 0.4 ms have passed since start.
        for (int i = 0; i < 64 && scanIndex < scanLimit && System.nanoTime() - start < 400_000L; i++) {
            int offset = SPIRAL_OFFSETS[scanIndex++];
            // Decodes the grid index as column, then row; offset 2112 gives the player's own
            // chunk.
            int cx = playerChunkX + offset % (MAX_RADIUS * 2 + 1) - MAX_RADIUS;
            int cz = playerChunkZ + offset / (MAX_RADIUS * 2 + 1) - MAX_RADIUS;
            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            // Queues the chunk only when the map held no chunk there or a different object, so
            // rescanning known chunks adds no queue work.
            if (chunk != null && chunks.put(Tile.key(cx, cz), chunk) != chunk) {
                queue.enqueueChunk(cx, cz);
            }
        }

        // A changed version means the models were reloaded, so every tracked chunk is queued again
        // for redrawing.
        long modelVersion = BlockModelCache.checkVersion(client);
        if (lastModelVersion != modelVersion) {
            lastModelVersion = modelVersion;
            for (LevelChunk chunk : chunks.values()) {
                queue.enqueueChunk(chunk.getPos().getMinBlockX() >> 4, chunk.getPos().getMinBlockZ() >> 4);
            }
        }

        queue.beginPass();
        // Column work stops at maxUpdates or at 1.5 ms after start, and that time includes what
        // the scan already used.
        for (int i = 0; i < maxUpdates && System.nanoTime() - start < 1_500_000L; i++) {
            ColumnQueue.Column entry = queue.poll();
            if (entry == null) break;
            int x = entry.x();
            int z = entry.z();
            int cx = x >> 4;
            int cz = z >> 4;
            LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            // A chunk that is gone, or was replaced since it was tracked, is dropped together with
            // its queued columns, and this column is skipped.
            if (chunk == null || chunk != chunks.get(Tile.key(cx, cz))) {
                chunks.remove(Tile.key(cx, cz));
                queue.removeChunk(cx, cz);
                continue;
            }

            int wsY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            int surfaceY = SurfaceScanner.findTopBlockY(chunk, x, wsY, z);
            BlockPos topPos = new BlockPos(x, surfaceY, z);
            BlockState topState = chunk.getBlockState(topPos);
            boolean updated;
            // findTopBlockY returns a Y below minY when no block in the column matches the filter,
            // so the pixel is cleared instead.
            if (surfaceY < chunk.getMinY()) {
                updated = source.clearPixel(x, z);
                if (!updated) {
                    queue.retry(entry);
                    continue;
                }
            } else {
                // A column whose tile is not loaded yet is retried later instead of being
                // completed.
                if (source.getTile(Math.floorDiv(x, Tile.TILE_SIZE), Math.floorDiv(z, Tile.TILE_SIZE)) == null) {
                    queue.retry(entry);
                    continue;
                }
                int bottomY = SurfaceScanner.findSurfaceY(client, chunk, x, surfaceY, z);
                Palette ground = null;
                // Each matching block from the surface up to the top block is layered onto the
                // previous ground palette, bottom first, and the top block's palette is built on
                // that.
                for (int y = bottomY; y < surfaceY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = chunk.getBlockState(pos);
                    if (BlockFilter.matches(state)) ground = paletteCache.paletteFor(client, state, pos, ground);
                }
                updated = source.setPatch(x, z, surfaceY, paletteCache.paletteFor(client, topState, topPos, ground));
                if (!updated) {
                    queue.retry(entry);
                    continue;
                }
            }
            // Counted only when the tile accepted the write; retried entries are not counted.
            queue.complete(entry);
            updatedThisUpdate++;
            totalUpdates++;
        }
        lastUpdateNanos = System.nanoTime() - start;
    }
}
