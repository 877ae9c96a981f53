/*
 * Holds a 64 by 64 tile of map pixels, each with an ARGB color, a height and a 16-bit pattern role
 * that indexes a per-tile palette of surfaces, where role 0 means plain color. Each change raises
 * changeCount, and isDirty compares it with savedRevision, which the owner sets after a write.
 * snapshot copies everything for background encoding, and TileSnapshot reads those copies with the
 * same lookups as the tile.
 */
package dev.melrenex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapTile implements TileSource {
    public static final int TILE_SIZE = 64, TILE_AREA = TILE_SIZE * TILE_SIZE;
    public final int tileX, tileZ;
    private final int[] colors;
    private final short[] heights;
    /**
     * Role r refers to palette entry r - 1, and paletteIndex maps each surface back to its role.
     */
    private short[] patternIds = new short[TILE_AREA];
    private List<MapSurface> palette = new ArrayList<>();
    private final Map<MapSurface, Integer> paletteIndex = new HashMap<>();
    public long changeCount, savedRevision;
    /**
     * Set and cleared by the owning cache while a background write of this tile runs.
     */
    public boolean saving;

    public MapTile(int tileX, int tileZ) {
        this(tileX, tileZ, new int[TILE_AREA], new short[TILE_AREA]);
    }

    public MapTile(int tileX, int tileZ, int[] colors, short[] heights) {
        if (colors.length != TILE_AREA || heights.length != TILE_AREA)
            throw new IllegalArgumentException();
        this.tileX = tileX;
        this.tileZ = tileZ;
        this.colors = colors;
        this.heights = heights;
    }

    /**
     * The arrays are stored without copying; the palette is copied and indexed from role 1.
     */
    public MapTile(int tileX, int tileZ, int[] colors, short[] heights,
            short[] patternIds, List<MapSurface> palette) {
        this(tileX, tileZ, colors, heights);
        this.patternIds = patternIds;
        this.palette = new ArrayList<>(palette);
        for (int i = 0; i < this.palette.size(); i++)
            paletteIndex.put(this.palette.get(i), i + 1);
    }

    public static long packKey(int x, int z) {
        // The z value is masked to its unsigned low 32 bits so a negative z does not overwrite x:
        // packKey(1, -1) is 0x00000001FFFFFFFF, and (int) (key >> 32) and (int) key undo it.
        return (long) x << 32 | (z & 0xffffffffL);
    }

    public static int pixelIndex(int x, int z) {
        // floorMod maps world coordinates into the tile row by row: x = -1 and z = 65 give 1 * 64
        // + 63 = 127.
        return Math.floorMod(z, TILE_SIZE) * TILE_SIZE + Math.floorMod(x, TILE_SIZE);
    }

    @Override
    public int color(int i) {
        return colors[i];
    }

    @Override
    public int height(int i) {
        return heights[i];
    }

    @Override
    public int detail(int i, int x, int z) {
        int role = Short.toUnsignedInt(patternIds[i]);
        // A patterned pixel takes its detail from the surface at the world position, while a plain
        // pixel takes its stored color.
        return role == 0 ? colors[i] : palette.get(role - 1).pixelAt(x, z);
    }

    @Override
    public MapSurface patch(int i) {
        int role = Short.toUnsignedInt(patternIds[i]);
        return role == 0 ? null : palette.get(role - 1);
    }

    @Override
    public long revision() {
        return changeCount;
    }

    public long estimatedBytes() {
        // 8 bytes per pixel (a 4-byte color, a 2-byte height and a 2-byte role) gives 32,768
        // bytes, plus a flat 416 per palette entry.
        return TILE_AREA * 8L + palette.size() * 416L;
    }

    public boolean setPattern(int x, int z, int y, MapSurface pattern) {
        int i = pixelIndex(x, z);
        int role = Short.toUnsignedInt(patternIds[i]);
        // Repainting the same surface at the same height changes nothing and leaves the tile
        // clean.
        if (role != 0 && palette.get(role - 1).equals(pattern) && heights[i] == y)
            return false;
        // At 8192 entries, unused surfaces are dropped before a new one is appended, which keeps
        // role numbers small.
        if (palette.size() >= 8192)
            compactPalette();
        int new_role = paletteIndex.computeIfAbsent(pattern, p -> {
            palette.add(p);
            return palette.size();
        });
        // The average color is stored so that color() readers still see an approximation of the
        // pattern.
        colors[i] = pattern.getAverage();
        heights[i] = (short) y;
        patternIds[i] = (short) new_role;
        changeCount++;
        return true;
    }

    /**
     * Renumbers the roles from 1 in order of first use across the pixels and drops surfaces that
     * no pixel references; snapshots already taken keep their own palette copy.
     */
    private void compactPalette() { // 16-bit role IDs
        List<MapSurface> used = new ArrayList<>();
        Map<MapSurface, Integer> remap = new HashMap<>();
        for (int i = 0; i < TILE_AREA; i++)
            if (patternIds[i] != 0) {
                MapSurface p = palette.get(Short.toUnsignedInt(patternIds[i]) - 1);
                patternIds[i] = (short) remap.computeIfAbsent(p, ignored -> {
                    used.add(p);
                    return used.size();
                }).intValue();
            }
        palette = used;
        paletteIndex.clear();
        paletteIndex.putAll(remap);
    }

    public boolean setColor(int x, int z, int y, int color) {
        int index = pixelIndex(x, z);
        // Forcing full alpha keeps 0 reserved for empty pixels, which clearPixel and
        // countOpaquePixels test for.
        int opaque = color | 0xff000000;
        if (colors[index] == opaque && heights[index] == y && patternIds[index] == 0)
            return false;
        colors[index] = opaque;
        heights[index] = (short) y;
        patternIds[index] = 0;
        changeCount++;
        return true;
    }

    public boolean isDirty() {
        return changeCount != savedRevision;
    }

    public boolean clearPixel(int x, int z) {
        int i = pixelIndex(x, z);
        if (colors[i] == 0)
            return false;
        colors[i] = 0;
        heights[i] = 0;
        patternIds[i] = 0;
        changeCount++;
        return true;
    }

    public TileSnapshot snapshot() {
        // At most 4096 pixels can reference surfaces, so a larger palette must hold unused
        // entries. The revision recorded is the changeCount at snapshot time.
        if (palette.size() > TILE_AREA)
            compactPalette(); // no unused colors in file
        return new TileSnapshot(tileX, tileZ, colors.clone(), heights.clone(), patternIds.clone(), List.copyOf(palette),
                changeCount);
    }

    public record TileSnapshot(int x, int z, int[] colors, short[] heights,
            short[] patternIds, List<MapSurface> palette, long revision) implements TileSource {
        @Override
        public int color(int i) {
            return colors[i];
        }

        @Override
        public int height(int i) {
            return heights[i];
        }

        @Override
        public int detail(int i, int x, int z) {
            int role = Short.toUnsignedInt(patternIds[i]);
            return role == 0 ? colors[i] : palette.get(role - 1).pixelAt(x, z);
        }

        @Override
        public MapSurface patch(int i) {
            int role = Short.toUnsignedInt(patternIds[i]);
            return role == 0 ? null : palette.get(role - 1);
        }
    }
}
