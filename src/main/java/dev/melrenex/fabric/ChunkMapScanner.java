/*
 * Keeps a top-down colour map in step with the chunks around the player. Load, unload and
 * block-change callbacks queue whole chunk regions or single columns in a DirtyTracker. update is
 * called repeatedly with a work budget: it re-centres on the player, probes chunks in a spiral,
 * and resolves each dirty column's surface into a palette written to the Atlas. loadedChunks and
 * chunkQueue are shared by every entry point, and callbacks are ignored until update has bound the
 * same world.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.Atlas;
import dev.melrenex.core.DirtyTracker;
import dev.melrenex.core.MapSurface;
import dev.melrenex.core.MapTile;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_638;

public final class ChunkMapScanner {
    private static final int MAX_RADIUS = 32;
    /**
     * Indices into a 65 by 65 grid, with x offset value%65-32 and z offset value/65-32, sorted by
     * Chebyshev distance from the centre. The first (r*2+1)^2 entries therefore cover exactly
     * radius r: the centre 2112 comes first, then the 8 cells of ring 1, so the first 9 form the 3
     * by 3 block.
     */
    private static final int[] spiralOrder = IntStream.range(0, (MAX_RADIUS*2+1)*(MAX_RADIUS*2+1)).boxed()
            .sorted(Comparator.comparingInt(value -> Math.max(Math.abs(value%(MAX_RADIUS*2+1)-MAX_RADIUS), Math.abs(value/(MAX_RADIUS*2+1)-MAX_RADIUS))))
            .mapToInt(Integer::intValue)
            .toArray();
    private final DirtyTracker chunkQueue = new DirtyTracker();
    /**
     * The stored chunk instance is compared by identity elsewhere to tell a replaced chunk from
     * the one already mapped.
     */
    private final Map<Long, class_2818> loadedChunks = new HashMap<>();
    private final BlockQuadCache blockColorSampler = new BlockQuadCache();
    private class_638 world;
    private Atlas colorSource;
    private int centerX;
    private int centerZ;
    /**
     * A value of -1 means there is no centre: isInScanRange rejects every chunk, and the next
     * update must re-centre because the clamped radius is at least 2.
     */
    private int radius = -1;
    private int scanIndex;
    /**
     * A value of -1 forces every loaded chunk to be redrawn on the first update after reset.
     */
    private long lastCacheVersion = -1L;
    public long lastScanNanos;
    public long renderedTotal;
    public int renderedThisUpdate;

    public int getPendingCount() { return chunkQueue.cellCount(); }

    /**
     * Complete only after a centre exists, every spiral cell within the radius has been probed,
     * and no region is left queued.
     */
    public boolean isScanComplete() { return radius >= 0 && scanIndex >= (radius*2+1)*(radius*2+1) && chunkQueue.regionCount()==0; }

    /**
     * centerX, centerZ and scanIndex are left as they are; radius -1 alone makes the next update
     * re-centre and restart the spiral from 0.
     */
    public void reset() {
        world = null;
        colorSource = null;
        loadedChunks.clear();
        chunkQueue.clear();
        radius = -1;
        lastCacheVersion = -1L;
        lastScanNanos = 0L;
        renderedTotal = 0L;
        renderedThisUpdate = 0;
    }

    private boolean isInScanRange(int chunkX, int chunkZ) {
        return Math.abs(chunkX - centerX) <= radius && Math.abs(chunkZ - centerZ) <= radius;
    }

    public void onChunkLoaded(class_638 world, class_2818 chunk) {
        // Chunks from another world, or while the world's method_8597().comp_643() flag is set,
        // are not mapped.
        if (world != this.world || world.method_8597().comp_643()) return;
        // The chunk's starting block X shifted right by 4 gives the chunk coordinate, for example
        // -32 >> 4 = -2.
        int chunkX = chunk.method_12004().method_8326() >> 4;
        int chunkZ = chunk.method_12004().method_8328() >> 4;
        if (!isInScanRange(chunkX, chunkZ)) return;
        loadedChunks.put(MapTile.pack(chunkX, chunkZ), chunk);
        chunkQueue.markRegion(chunkX, chunkZ);
    }

    public void onChunkUnloaded(class_638 world, class_2818 chunk) {
        if (world != this.world) return;
        int chunkX = chunk.method_12004().method_8326() >> 4;
        int chunkZ = chunk.method_12004().method_8328() >> 4;
        long key = MapTile.pack(chunkX, chunkZ);
        // Two-argument remove only succeeds when this exact instance is mapped, so a late unload
        // of a replaced chunk keeps the newer one queued.
        if (loadedChunks.remove(key, chunk)) chunkQueue.removeRegion(chunkX, chunkZ);
    }

    public void onBlockChanged(class_638 world, class_2338 pos) {
        if (world != this.world || world.method_8597().comp_643()
                || loadedChunks.get(MapTile.pack(pos.method_10263() >> 4, pos.method_10260() >> 4)) == null) return;
        // Marks the changed column and its four horizontal neighbours; only the changed column's
        // chunk is checked, so a neighbour may lie in an adjacent chunk.
        chunkQueue.markDirty(pos.method_10263(), pos.method_10260());
        chunkQueue.markDirty(pos.method_10263()-1, pos.method_10260());
        chunkQueue.markDirty(pos.method_10263()+1, pos.method_10260());
        chunkQueue.markDirty(pos.method_10263(), pos.method_10260()-1);
        chunkQueue.markDirty(pos.method_10263(), pos.method_10260()+1);
    }

    public void update(class_310 client, Atlas colorSource, int budget) {
        long start = System.nanoTime();
        renderedThisUpdate = 0;
        lastScanNanos = 0;
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        // A new world or a different Atlas invalidates everything tracked, so state is reset
        // before rebinding.
        if (world != client.field_1687 || this.colorSource != colorSource) {
            reset();
            world = client.field_1687;
            this.colorSource = colorSource;
        }
        if (world.method_8597().comp_643()) {
            return;
        }
        int playerChunkX = client.field_1724.method_31477() >> 4;
        int playerChunkZ = client.field_1724.method_31479() >> 4;
        // Render distance is clamped to 2..32 so the spiral never reads past the 65 by 65 table.
        int clampedRadius = Math.clamp(client.field_1690.method_38521(), 2, MAX_RADIUS);
        // Moving into another chunk or changing the radius restarts the spiral and drops chunks
        // that fell outside the new square.
        if (playerChunkX != centerX || playerChunkZ != centerZ || radius != clampedRadius) {
            centerX = playerChunkX;
            centerZ = playerChunkZ;
            radius = clampedRadius;
            scanIndex = 0;
            chunkQueue.setCenter(playerChunkX, playerChunkZ);
            Iterator<Map.Entry<Long, class_2818>> iterator = loadedChunks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, class_2818> entry = iterator.next();
                // Decodes the key as X in the high 32 bits and Z in the low 32 bits, the layout
                // this loop assumes of MapTile.pack.
                int chunkX = (int)(entry.getKey() >> 32);
                int chunkZ = (int)(long)entry.getKey();
                if (!isInScanRange(chunkX, chunkZ)) {
                    iterator.remove();
                    chunkQueue.removeRegion(chunkX, chunkZ);
                }
            }
        }
        // Probes at most 64 spiral cells and about 0.4 ms per call. Cells with no chunk are
        // skipped and are only probed again after the next re-centre.
        for (int i=0; i < 64 && scanIndex < (radius*2+1)*(radius*2+1) && System.nanoTime()-start < 400000; i++) {
            int order = spiralOrder[scanIndex++];
            int chunkX = playerChunkX + order % (MAX_RADIUS*2+1) - MAX_RADIUS;
            int chunkZ = playerChunkZ + order / (MAX_RADIUS*2+1) - MAX_RADIUS;
            class_2818 chunk = world.method_2935().method_2857(chunkX, chunkZ, class_2806.field_12803, false);
            if (chunk == null) continue;
            class_2818 previous = loadedChunks.put(MapTile.pack(chunkX, chunkZ), chunk);
            // A region is queued only for a chunk instance not already recorded, so repeated
            // probes of the same chunk do not re-queue it.
            if (previous != chunk) chunkQueue.markRegion(chunkX, chunkZ);
        }
        // A new model cache version means block palettes may differ, so every loaded chunk is
        // queued for a full redraw.
        long version = ModelQuadCache.refreshCacheVersion(client);
        if (lastCacheVersion != version) {
            lastCacheVersion = version;
            for (class_2818 chunk : loadedChunks.values())
                chunkQueue.markRegion(chunk.method_12004().method_8326() >> 4, chunk.method_12004().method_8328() >> 4);
        }
        chunkQueue.resume();
        // Column work is bounded both by the caller's budget and by about 1.5 ms measured from the
        // start of this call.
        for (int i=0; i<budget&&System.nanoTime()-start<1_500_000; i++) {
            DirtyTracker.Position dirty = chunkQueue.nextDirty();
            if (dirty == null) break;
            int x = dirty.x();
            int z = dirty.z();
            int chunkX = x >> 4;
            int chunkZ = z >> 4;

            class_2818 chunk = world.method_2935().method_2857(chunkX, chunkZ, class_2806.field_12803, false);
            // A chunk that vanished or was swapped since it was queued has its whole region
            // dropped, not just this column.
            if (chunk == null || chunk != loadedChunks.get(MapTile.pack(chunkX, chunkZ))) {
                loadedChunks.remove(MapTile.pack(chunkX, chunkZ));
                chunkQueue.removeRegion(chunkX, chunkZ);
                continue;
            }

            // Starts from the heightmap value at local coordinates x&15, z&15 (x = -1 gives 15)
            // and walks down to the first mappable block.
            int y = SurfaceFinder.findSurfaceY(chunk, x, chunk.method_12005(class_2902.class_2903.field_13202, x&15, z&15), z);
            class_2338 pos = new class_2338(x, y, z);
            class_2680 state = chunk.method_8320(pos);
            // No mappable block down to the minimum Y, so the column is cleared; a refused clear
            // is suspended rather than marked clean.
            if (y < chunk.method_31607()) {
                if (!colorSource.clearColumn(x, z)) {
                    chunkQueue.suspend(dirty);
                    continue;
                }
            } else if (colorSource.getRegion(Math.floorDiv(x, 64), Math.floorDiv(z, 64)) == null) {
                chunkQueue.suspend(dirty);
                continue;
            } else {
                // Blocks from the water floor up to just below the surface are sampled bottom to
                // top, each palette layered on the previous one as support.
                int floorY = SurfaceFinder.findWaterFloorY(client, chunk, x, y, z);
                MapSurface support = null;
                for (int wy=floorY; wy<y; wy++) {
                    class_2338 wpos = new class_2338(x, wy, z);
                    class_2680 wstate = chunk.method_8320(wpos);
                    if (MapBlocks.isMappableBlock(wstate)) support = blockColorSampler.paletteFor(client, wstate, wpos, support);
                }
                if (!colorSource.setColumn(x, z, y, blockColorSampler.paletteFor(client, state, pos, support))) {
                    chunkQueue.suspend(dirty);
                    continue;
                }
            }
            // Only a column whose write succeeded is marked clean and counted.
            chunkQueue.markClean(dirty);
            renderedThisUpdate++;
            renderedTotal++;
        }
        lastScanNanos = System.nanoTime()-start;
    }
}
