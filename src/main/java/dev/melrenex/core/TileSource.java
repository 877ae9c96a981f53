/*
 * Source of per-chunk color and height; detail, patch and revision default to the chunk color,
 * null and 0.
 */
package dev.melrenex.core;

public interface TileSource {
    int color(int chunkIndex);
    int height(int chunkIndex);

    default int detail(int chunkIndex, int cellX, int cellZ) { return color(chunkIndex); }

    default Palette patch(int chunkIndex) { return null; }

    default long revision() { return 0L; }
}
