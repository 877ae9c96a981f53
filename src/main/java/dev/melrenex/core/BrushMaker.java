/*
 * Draws a 96 by 96 ARGB brush image of a four-point arrow shape tinted with a given RGB color. The
 * image has antialiased edges, a dark rim, a faint drop shadow and a lighter left half. Each pixel
 * is sampled in a 16 by 16 unit space centred on the origin and shaded from its signed distance to
 * the shape.
 */
package dev.melrenex.core;

public final class BrushMaker {
    public static final int BRUSH_SIZE = 96, EDGE_PADDING = 16;
    /**
     * The polygon corners in the 16-unit space are the tip (0, -6), the wings (±4.5, 6) and the
     * notch (0, 3.6).
     */
    private static final double[] SEG_X = { 0, 4.5, 0, -4.5 }, SEG_Y = { -6, 6, 3.6, 6 };

    private BrushMaker() {
    }

    public static int[] makeBrush(int color) {
        int[] brush = new int[BRUSH_SIZE * BRUSH_SIZE];
        // One pixel spans 16 / 96 = 1/6 unit, and coverage ramps over one pixel around each edge.
        double pixel = 16.0 / BRUSH_SIZE;
        for (int py = 0; py < BRUSH_SIZE; py++)
            for (int px = 0; px < BRUSH_SIZE; px++) {
                double x = (px + 0.5) * pixel - 8.0, z = (py + 0.5) * pixel - 8.0;
                double d = distance(x, z);
                // outline is the coverage of the inner body shrunk by 0.1 unit, and fill is the
                // coverage of the shape grown by 0.75 unit; the band between them, about 0.85 unit
                // or five pixels, takes the dark value 18.
                double outline = Math.clamp(0.5 - (d + 0.1) / pixel, 0.0, 1.0);
                double fill = Math.clamp(0.5 - (d - 0.75) / pixel, 0.0, 1.0);
                // The shadow is the shape grown by 1.15 unit, shifted 0.3 unit down and 20%
                // opaque, and it shows only where fill leaves gaps.
                double shadow = 0.2 * Math.clamp(0.5 - (distance(x, z - 0.3) - 1.15) / pixel, 0.0, 1.0)
                        * (1.0 - fill);
                double alpha = fill + shadow;
                if (alpha == 0)
                    continue; // transparent outside

                double light = x < 0 ? 1.08 : 0.91;
                int r = blend(color >> 16 & 255, light, outline, fill, alpha);
                int g = blend(color >> 8 & 255, light, outline, fill, alpha);
                int b = blend(color & 255, light, outline, fill, alpha);
                brush[py * BRUSH_SIZE + px] = (int) Math.round(alpha * 255) << 24 | r << 16 | g << 8 | b;
            }
        return brush;
    }

    private static int blend(int channel, double light, double outline, double fill, double alpha) {
        // Dividing by alpha un-premultiplies the mix: an interior channel of 200 becomes 216 on
        // the left (1.08) and 182 on the right (0.91), and shadow-only pixels come out black.
        return (int) Math.round((Math.min(255, channel * light) * outline + 18 * (fill - outline)) / alpha);
    }

    /**
     * Takes the minimum distance to the four edges and negates it when an even-odd crossing test
     * puts the point inside.
     */
    private static double distance(double x, double z) {
        double result = Double.POSITIVE_INFINITY;
        boolean inside = false;
        for (int i = 0, j = SEG_X.length - 1; i < SEG_X.length; j = i++) {
            double sx = SEG_X[i] - SEG_X[j], sy = SEG_Y[i] - SEG_Y[j];
            double projection = Math.clamp(((x - SEG_X[j]) * sx + (z - SEG_Y[j]) * sy) / (sx * sx + sy * sy), 0.0, 1.0);
            result = Math.min(result, Math.hypot(x - SEG_X[j] - projection * sx, z - SEG_Y[j] - projection * sy));
            if (SEG_Y[i] > z != SEG_Y[j] > z && x < (SEG_X[j] - SEG_X[i]) * (z - SEG_Y[i])
                    / (SEG_Y[j] - SEG_Y[i]) + SEG_X[i])
                inside = !inside;
        }
        return inside ? -result : result;
    }
}
