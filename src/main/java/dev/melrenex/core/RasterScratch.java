/*
 * Maps a world position to a minimap colour: prepare sets the tile map and grid flag for a render,
 * then sample runs per pixel. Each block colour is refined by its palette patch, shaded by the
 * height step northward, and darkened on 16-block grid lines; tileAt caches the last tile, and
 * prepare resets that cache.
 */
package dev.melrenex.core;

import java.util.Map;

/** The per-render tile lookup behind MinimapRasterizer: one colour for each world position. */
public final class RasterScratch {
    static final int UNEXPLORED = 0xFF1B1F24;
    private static final int GRID_COLOR = 0xFF000000;
    private Map<Long, ? extends TileSource> tiles = Map.of();
    private boolean grid;
    private long lastKey;
    private TileSource lastTile;

    /** The palette level to read: 0 is 8x8, 1 is 4x4, 2 is 2x2 and 3 the average. */
    public record SampleScale(int level) {
        public static SampleScale at(double pixelsPerBlock, int margin) {
            // For example, 5 pixels per block gives level 1, the 4x4 grid; margin raises the
            // level, capped at 3.
            int level = pixelsPerBlock >= 8 ? 0 : pixelsPerBlock >= 4 ? 1 : pixelsPerBlock >= 2 ? 2 : 3;
            return new SampleScale(Math.min(3, level + margin));
        }
    }

    public void prepare(Map<Long, ? extends TileSource> tiles, boolean grid) {
        this.tiles = tiles;
        this.grid = grid;
        lastTile = null;
    }

    public int sample(double worldX, double worldZ, SampleScale scale) {
        int blockX = (int) Math.floor(worldX);
        int blockZ = (int) Math.floor(worldZ);
        TileSource tile = tileAt(blockX, blockZ);
        int index = Tile.index(blockX, blockZ);
        int color = tile == null ? 0 : tile.color(index);
        // Colour 0 means unexplored, and a missing tile is treated the same.
        if (color == 0) return UNEXPLORED;
        Palette patch = tile.patch(index);
        if (patch != null) {
            int side = Palette.SIDE >> scale.level();
            // At level 1 side is 4, so a fraction of 0.6 picks cell 2; min guards against rounding
            // up to side.
            int cellX = Math.min(side - 1, (int) ((worldX - blockX) * side));
            int cellZ = Math.min(side - 1, (int) ((worldZ - blockZ) * side));
            color = scale.level() >= 3 ? patch.baseColor() : patch.levelPixel(scale.level(), cellX, cellZ);
        }
        // Shaded by the height step to the northern neighbour: lighter going up, darker going down.
        TileSource north = tileAt(blockX, blockZ - 1);
        int northIndex = Tile.index(blockX, blockZ - 1);
        if (north != null && north.color(northIndex) != 0) {
            int step = tile.height(index) - north.height(northIndex);
            // A step of +2 gives 256 + 32 = 288; clamping keeps the factor between 208 and 304.
            color = ColorMath.shade(color, 256 + Math.clamp(step, -3, 3) * 16);
        }
        if (grid && (Math.floorMod(blockX, 16) == 0 || Math.floorMod(blockZ, 16) == 0)) {
            color = ColorMath.blend(color, GRID_COLOR, 0.25);
        }
        return color;
    }

    private TileSource tileAt(int blockX, int blockZ) {
        long key = Tile.key(Math.floorDiv(blockX, Tile.TILE_SIZE), Math.floorDiv(blockZ, Tile.TILE_SIZE));
        // A null lastTile forces a fresh lookup, so an absent tile is looked up again on every
        // call.
        if (lastTile == null || key != lastKey) {
            lastKey = key;
            lastTile = tiles.get(key);
        }
        return lastTile;
    }
}
