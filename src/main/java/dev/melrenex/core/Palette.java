/*
 * Holds an immutable 8x8 ARGB surface with a mip chain, an overall average and equality by
 * content. The constructor copies the input and averages all 64 pixels. It then fills each smaller
 * level by averaging 2x2 blocks of the level above it. colorAt, cell and levelPixel all read from
 * the same flat array.
 */
package dev.melrenex.core;

import java.util.Arrays;

public final class Palette {
    public static final int SIDE = 8;
    public static final int AREA = SIDE * SIDE;

    /**
     * 64 + 16 + 4 = 84.
     */
    private static final int AVERAGE_OFFSET = AREA + AREA / 4 + AREA / 16;

    // Mip chain: 8x8 at 0, 4x4 at 64, 2x2 at 80 and the 1x1 average at 84.
    private final int[] pixels;
    private final int contentHash;
    private final int average;

    public Palette(int[] colors) {
        if (colors.length != AREA) {
            throw new IllegalArgumentException("Expected 8x8 surface");
        }
        // Pads the copy to 85 entries; the constructor writes the mip levels into the tail.
        pixels = Arrays.copyOf(colors, AVERAGE_OFFSET + 1);
        contentHash = Arrays.hashCode(colors);
        long red = 0;
        long green = 0;
        long blue = 0;
        for (int color : colors) {
            red += (color >> 16) & 0xFF;
            green += (color >> 8) & 0xFF;
            blue += color & 0xFF;
        }
        // Taken from all 64 pixels at once, with alpha ignored.
        average = 0xFF000000 | ((int) (red / AREA) << 16) | ((int) (green / AREA) << 8) | (int) (blue / AREA);
        // Side 4 reads from 0 (width 8) and writes at 64, side 2 reads from 64 and writes at 80,
        // and side 1 reads from 80 and writes at 84.
        for (int source = 0, destination = AREA, side = 4; side >= 1; source = destination, destination += side * side, side /= 2) {
            int wide = side * 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // At side 4, cell (1, 1) starts at 0 + 16 + 2 = 18 and averages pixels 18, 19,
                    // 26 and 27.
                    int index = source + y * 2 * wide + x * 2;
                    pixels[destination + y * side + x] = ColorMath.average4(
                            pixels[index], pixels[index + 1], pixels[index + wide], pixels[index + wide + 1]);
                }
            }
        }
        // Overwrites the 1x1 mip with the full-resolution average, which can differ by rounding.
        pixels[AVERAGE_OFFSET] = average;
    }

    public int colorAt(int x, int y) {
        return pixels[y * SIDE + x];
    }

    public int cell(int index) {
        return pixels[index];
    }

    public int baseColor() {
        return average;
    }

    public int levelPixel(int level, int x, int y) {
        // Level 3 and above all read the single average pixel; the row width is SIDE >> level.
        int base = switch (level) {
            case 0 -> 0;
            case 1 -> AREA;
            case 2 -> AREA + AREA / 4;
            default -> AVERAGE_OFFSET;
        };
        return pixels[base + y * (SIDE >> level) + x];
    }

    @Override
    public int hashCode() {
        return contentHash;
    }

    @Override
    public boolean equals(Object object) {
        // The stored hash is compared first as a cheap filter, and the array comparison then
        // covers the mip levels as well.
        return this == object
                || object instanceof Palette surface
                && contentHash == surface.contentHash
                && Arrays.equals(pixels, surface.pixels);
    }
}
