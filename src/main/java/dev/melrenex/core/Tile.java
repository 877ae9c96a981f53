/*
 * Stores one 64×64 block of map pixels as parallel arrays of color, height and pattern id, where
 * pattern ids index a per-tile palette. setColor, setPattern and clearPixel skip no-op writes and
 * bump revision only on a change. savedRevision holds the revision last written, so isDirty
 * reports unsaved edits. Snapshots clone the arrays, so a background write gets a fixed copy while
 * edits continue.
 */
package dev.melrenex.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tile implements TileSource {
  public static final int TILE_SIZE = 64;
  public static final int TILE_AREA = TILE_SIZE * TILE_SIZE;

  public final int tileX;
  public final int tileZ;
  private final int[] colors;
  private final short[] heights;
  /**
   * Id 0 means a plain color, and id n refers to palette entry n − 1. Ids are read as unsigned, so
   * values up to 65535 fit.
   */
  private short[] patternIds = new short[TILE_AREA];
  private List<Palette> palette = new ArrayList<>();
  /**
   * Maps each palette entry back to its 1-based id and is kept in step with palette.
   */
  private final Map<Palette, Integer> paletteIndex = new HashMap<>();
  public long revision;
  public long savedRevision;
  public boolean saving;

  public Tile(int tileX, int tileZ) {
    this(tileX, tileZ, new int[TILE_AREA], new short[TILE_AREA]);
  }

  public Tile(int tileX, int tileZ, int[] colors, short[] heights) {
    if (colors.length != TILE_AREA || heights.length != TILE_AREA) {
      throw new IllegalArgumentException();
    }
    this.tileX = tileX;
    this.tileZ = tileZ;
    this.colors = colors;
    this.heights = heights;
  }

  public Tile(int tileX, int tileZ, int[] colors, short[] heights, short[] patternIds,
      List<Palette> palette) {
    this(tileX, tileZ, colors, heights);
    this.patternIds = patternIds;
    this.palette = new ArrayList<>(palette);
    for (int index = 0; index < this.palette.size(); index++) {
      paletteIndex.put(this.palette.get(index), index + 1);
    }
  }

  // Packs the tile coordinates into one long, x in the upper 32 bits.
  public static long key(int tileX, int tileZ) {
    // For example, key(1, -1) is 0x00000001_FFFFFFFF. Masking z keeps its sign bits out of the x
    // half.
    return ((long) tileX << 32) | (tileZ & 0xFFFFFFFFL);
  }

  public static int index(int x, int z) {
    // World coordinates wrap into the tile with floorMod, so x = −1, z = −1 map to 63 * 64 + 63 =
    // 4095.
    return Math.floorMod(z, TILE_SIZE) * TILE_SIZE + Math.floorMod(x, TILE_SIZE);
  }

  @Override
  public int color(int index) {
    return colors[index];
  }

  @Override
  public int height(int index) {
    return heights[index];
  }

  @Override
  public int detail(int index, int x, int z) {
    int patternId = Short.toUnsignedInt(patternIds[index]);
    return patternId == 0 ? colors[index] : palette.get(patternId - 1).colorAt(x, z);
  }

  @Override
  public Palette patch(int index) {
    int patternId = Short.toUnsignedInt(patternIds[index]);
    return patternId == 0 ? null : palette.get(patternId - 1);
  }

  @Override
  public long revision() {
    return revision;
  }

  public long memoryUsage() {
    // Eight bytes per pixel (int color, short height, short id) gives 32768, plus a fixed estimate
    // per palette entry.
    return TILE_AREA * 8L + palette.size() * 416L;
  }

  public boolean setPattern(int x, int z, int height, Palette patch) {
    int index = index(x, z);
    int currentId = Short.toUnsignedInt(patternIds[index]);
    // When the pattern and height are unchanged, nothing is written and revision stays the same.
    if (currentId != 0 && palette.get(currentId - 1).equals(patch)
        && heights[index] == height) {
      return false;
    }
    // Before the palette grows past 8192 entries, unreferenced entries are dropped, so ids already
    // in use may be renumbered.
    if (palette.size() >= 8192) {
      compactPalette();
    }
    // An equal patch already in the palette reuses its id. Otherwise it is appended and takes the
    // new palette size as its id.
    int id = paletteIndex.computeIfAbsent(patch, added -> {
      palette.add(added);
      return palette.size();
    });
    colors[index] = patch.baseColor();
    heights[index] = (short) height;
    patternIds[index] = (short) id;
    revision++;
    return true;
  }

  // Drops palette entries that no pixel refers to and renumbers the rest.
  private void compactPalette() {
    List<Palette> compacted = new ArrayList<>();
    Map<Palette, Integer> ids = new HashMap<>();
    // Ids are reassigned in order of first appearance while scanning pixels row by row.
    for (int index = 0; index < TILE_AREA; index++) {
      if (patternIds[index] == 0) {
        continue;
      }
      Palette patch = palette.get(Short.toUnsignedInt(patternIds[index]) - 1);
      patternIds[index] = (short) ids.computeIfAbsent(patch, added -> {
        compacted.add(added);
        return compacted.size();
      }).intValue();
    }
    palette = compacted;
    paletteIndex.clear();
    paletteIndex.putAll(ids);
  }

  public boolean setColor(int x, int z, int height, int color) {
    int index = index(x, z);
    // Forcing full alpha keeps color 0 free as the empty-pixel marker that clearPixel and
    // TileCache.pixelCount test.
    int opaqueColor = color | 0xFF000000;
    if (colors[index] == opaqueColor && heights[index] == height
        && patternIds[index] == 0) {
      return false;
    }
    colors[index] = opaqueColor;
    heights[index] = (short) height;
    patternIds[index] = 0;
    revision++;
    return true;
  }

  public boolean isDirty() {
    return revision != savedRevision;
  }

  public boolean clearPixel(int x, int z) {
    int index = index(x, z);
    // Only color is checked, because color 0 already marks an empty pixel.
    if (colors[index] == 0) {
      return false;
    }
    colors[index] = 0;
    heights[index] = 0;
    patternIds[index] = 0;
    revision++;
    return true;
  }

  public TileSnapshot toSnapshot() {
    // Compacting when the palette outgrows the pixel count keeps the copied list bounded by the
    // ids actually in use.
    if (palette.size() > TILE_AREA) {
      compactPalette();
    }
    return new TileSnapshot(
        tileX,
        tileZ,
        colors.clone(),
        heights.clone(),
        patternIds.clone(),
        List.copyOf(palette),
        revision);
  }

  public ColorSnapshot toColorSnapshot() {
    return new ColorSnapshot(colors.clone(), heights.clone(), revision);
  }

  /**
   * Holds color and height with the revision they were copied at. TileCache compares that revision
   * to decide whether to copy again.
   */
  public record ColorSnapshot(int[] colors, short[] heights, long revision)
      implements TileSource {
    @Override
    public int color(int index) {
      return colors[index];
    }

    @Override
    public int height(int index) {
      return heights[index];
    }
  }

  /**
   * Full copy passed to TileCodec.encode. detail and patch resolve pattern ids the same way Tile
   * does.
   */
  public record TileSnapshot(int x, int z, int[] colors, short[] heights, short[] patternIds,
      List<Palette> palette, long revision) implements TileSource {
    @Override
    public int color(int index) {
      return colors[index];
    }

    @Override
    public int height(int index) {
      return heights[index];
    }

    @Override
    public int detail(int index, int x, int z) {
      int patternId = Short.toUnsignedInt(patternIds[index]);
      return patternId == 0 ? colors[index] : palette.get(patternId - 1).colorAt(x, z);
    }

    @Override
    public Palette patch(int index) {
      int patternId = Short.toUnsignedInt(patternIds[index]);
      return patternId == 0 ? null : palette.get(patternId - 1);
    }
  }
}
