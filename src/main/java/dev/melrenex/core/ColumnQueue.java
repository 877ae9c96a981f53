/*
 * Tracks dirty block columns, grouped into 16x16 regions, and hands them out one region at a time.
 * Urgent regions come first, then regions nearest the current center. poll only peeks at the next
 * column, so the caller must finish each one with complete, or call retry to park its whole region
 * until beginPass or setCenter. A region stays in the map until its last cell is completed or
 * removeChunk or clear drops it. While it exists, it sits in at most one of queue and suspended.
 */
package dev.melrenex.core;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class ColumnQueue {
    public record Column(int x, int z) {
    }

    // A region covers 16x16 cells; bit z * 16 + x marks a dirty cell.
    private static final class DirtyRegion {
        final int regionX;
        final int regionZ;
        final BitSet dirtyBits = new BitSet(256);
        /**
         * Set only by enqueueColumn and never cleared while the region exists.
         */
        boolean urgent;

        DirtyRegion(int regionX, int regionZ) {
            this.regionX = regionX;
            this.regionZ = regionZ;
        }
    }

    /**
     * Holds every region that has pending cells, whether queued or suspended.
     */
    private final Map<Long, DirtyRegion> regions = new HashMap<>();
    private final List<DirtyRegion> suspended = new ArrayList<>();
    private int centerX;
    private int centerZ;

    /**
     * Urgent regions come first, then squared distance to the center, then regionX and regionZ to
     * break ties. A PriorityQueue does not re-sort when a key changes, so urgent or the center may
     * only change while the region is out of the heap.
     */
    private final PriorityQueue<DirtyRegion> queue = new PriorityQueue<>(
            Comparator.comparingInt((DirtyRegion region) -> region.urgent ? 0 : 1)
                    .thenComparingLong(this::distanceSquared)
                    .thenComparingInt(region -> region.regionX)
                    .thenComparingInt(region -> region.regionZ)
    );

    /**
     * Coordinates are widened to long before subtracting; for example, region (3, -4) with center
     * (0, 0) gives 25.
     */
    private long distanceSquared(DirtyRegion region) {
        long x = (long) region.regionX - centerX;
        long z = (long) region.regionZ - centerZ;
        return x * x + z * z;
    }

    /**
     * Counts regions; size counts dirty cells across all of them.
     */
    public int pendingCount() {
        return regions.size();
    }

    public int size() {
        int count = 0;
        for (var region : regions.values()) {
            count += region.dirtyBits.cardinality();
        }
        return count;
    }

    public void setCenter(int x, int z) {
        if (centerX == x && centerZ == z) {
            return;
        }
        centerX = x;
        centerZ = z;
        // Every distance has changed, so the heap is rebuilt from the map, which also returns
        // suspended regions to rotation.
        suspended.clear();
        queue.clear();
        queue.addAll(regions.values());
    }

    public void enqueueChunk(int regionX, int regionZ) {
        // Marks all 256 cells but leaves urgent alone, so the region is ordered by distance only.
        getOrCreate(regionX, regionZ).dirtyBits.set(0, 256);
    }

    public void enqueueColumn(int blockX, int blockZ) {
        int regionX = Math.floorDiv(blockX, 16);
        int regionZ = Math.floorDiv(blockZ, 16);
        DirtyRegion region = getOrCreate(regionX, regionZ);
        // Block (-1, 17) maps to region (-1, 1) with cell x 15, z 1, so bit 31 is set.
        region.dirtyBits.set(Math.floorMod(blockZ, 16) * 16 + Math.floorMod(blockX, 16));
        if (!region.urgent) {
            // The region is removed before urgent flips and re-added only if it was queued, so a
            // suspended region stays suspended.
            boolean wasQueued = queue.remove(region);
            region.urgent = true;
            if (wasQueued) {
                queue.add(region);
            }
        }
    }

    private DirtyRegion getOrCreate(int regionX, int regionZ) {
        // A new region joins the queue as soon as it is created.
        return regions.computeIfAbsent(Tile.key(regionX, regionZ), tile -> {
            DirtyRegion region = new DirtyRegion(regionX, regionZ);
            queue.add(region);
            return region;
        });
    }

    public Column poll() {
        var region = queue.peek();
        if (region == null) {
            return null;
        }
        // The lowest set bit picks the cell, and the region stays queued, so repeated polls return
        // the same column; bit 31 gives offset x 15, z 1.
        int bit = region.dirtyBits.nextSetBit(0);
        return new Column(region.regionX * 16 + bit % 16, region.regionZ * 16 + bit / 16);
    }

    /**
     * Takes the cell's whole region out of rotation until beginPass or setCenter is called.
     */
    public void retry(Column position) {
        DirtyRegion region = regions.get(Tile.key(
                Math.floorDiv(position.x(), 16),
                Math.floorDiv(position.z(), 16)
        ));
        // Acts only when the region was queued, so retrying an unknown or already suspended region
        // does nothing.
        if (region != null && queue.remove(region)) {
            suspended.add(region);
        }
    }

    public void beginPass() {
        queue.addAll(suspended);
        suspended.clear();
    }

    public void complete(Column position) {
        int regionX = Math.floorDiv(position.x(), 16);
        int regionZ = Math.floorDiv(position.z(), 16);
        var region = regions.get(Tile.key(regionX, regionZ));
        if (region == null) {
            return;
        }
        region.dirtyBits.clear(Math.floorMod(position.z(), 16) * 16 + Math.floorMod(position.x(), 16));
        // Clearing the last dirty cell drops the whole region from the map and the queue.
        if (region.dirtyBits.isEmpty()) {
            removeChunk(regionX, regionZ);
        }
    }

    /**
     * Drops every pending cell of the region, whether it is queued or suspended.
     */
    public void removeChunk(int regionX, int regionZ) {
        var region = regions.remove(Tile.key(regionX, regionZ));
        if (region != null) {
            queue.remove(region);
            suspended.remove(region);
        }
    }

    public void clear() {
        regions.clear();
        queue.clear();
        suspended.clear();
    }
}
