/*
 * Helpers for packed ARGB colors: averaging four colors, blending two by a fraction, and scaling
 * by a factor over 256. Each result is forced fully opaque, and input alpha is ignored.
 */
package dev.melrenex.core;

public final class ColorMath {
    private ColorMath() {}

    static int average4(int a, int b, int c, int d) {
        int red = (((a >> 16) & 255) + ((b >> 16) & 255) + ((c >> 16) & 255) + ((d >> 16) & 255)) / 4;
        int green = (((a >> 8) & 255) + ((b >> 8) & 255) + ((c >> 8) & 255) + ((d >> 8) & 255)) / 4;
        int blue = ((a & 255) + (b & 255) + (c & 255) + (d & 255)) / 4;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public static int blend(int from, int to, double t) {
        // t becomes a weight out of 256, rounded, so t = 0.5 gives ti = 128 and fi = 128. Red and
        // blue share one multiply because the 0x00FF00FF mask leaves 8 spare bits between them,
        // while green is done on its own.
        int ti = (int) (t * 256.0 + 0.5);
        if (ti <= 0) {
            return from;
        }
        if (ti >= 256) {
            return to;
        }
        int fi = 256 - ti;
        return 0xFF000000
                | ((from & 0x00FF00FF) * fi + (to & 0x00FF00FF) * ti & 0xFF00FF00) >>> 8
                | ((from & 0x0000FF00) * fi + (to & 0x0000FF00) * ti & 0x00FF0000) >>> 8;
    }

    /**
     * A factor of 256 leaves channels unchanged, and 512 doubles them, clamped at 255; for
     * example, a channel of 200 with factor 384 gives 300, clamped to 255.
     */
    static int shade(int color, int factor) {
        return 0xFF000000
                | Math.min(255, ((color >> 16) & 255) * factor / 256) << 16
                | Math.min(255, ((color >> 8) & 255) * factor / 256) << 8
                | Math.min(255, (color & 255) * factor / 256);
    }
}
