/*
 * Fills an ARGB pixel buffer with a rotated, zoomed view of map tiles, optionally clipped to a
 * circle and faded toward the edge. Each public render overload funnels into renderInternal. It
 * first prepares the shared scratch for the tile map. Then, for every output pixel, it maps the
 * pixel centre into world coordinates, samples a colour through the scratch, and folds opacity and
 * fade into the alpha byte. Pixels outside the shape are written as 0.
 */
package dev.melrenex.core;

import java.util.Map;

public final class MinimapRasterizer {
    private MinimapRasterizer() {}

    public static void render(int[] output, int width, int height, MapView view,
                              Map<Long, ? extends TileSource> tiles, boolean circular,
                              boolean grid, double opacity) {
        render(output, width, height, view, tiles, circular, grid, opacity, 0.0D, 0, new RasterScratch());
    }

    public static void render(int[] output, int width, int height, MapView view,
                              Map<Long, ? extends TileSource> tiles, boolean circular,
                              boolean grid, double opacity, double coverageFade,
                              int fadeColor, RasterScratch scratch) {
        renderInternal(output, width, height, view, tiles, circular, grid, opacity, coverageFade,
                fadeColor, scratch, 0);
    }

    /** Renders a rectangular window without an edge fade. */
    public static void render(int[] output, int width, int height, MapView view,
                              Map<Long, ? extends TileSource> tiles, boolean grid,
                              double opacity, RasterScratch scratch) {
        renderInternal(output, width, height, view, tiles, false, grid, opacity, 0.0D, 0,
                scratch, 3);
    }

    private static void renderInternal(int[] output, int width, int height, MapView view,
                                       Map<Long, ? extends TileSource> tiles, boolean circular,
                                       boolean grid, double opacity, double coverageFade,
                                       int fadeColor, RasterScratch scratch, int sampleMargin) {
        scratch.prepare(tiles, grid);
        // Dividing by pixelsPerBlock folds the zoom into the rotation, so each output pixel steps
        // 1/pixelsPerBlock world blocks along the rotated axes.
        double cosine = Math.cos(view.rotation()) / view.pixelsPerBlock();
        double sine = Math.sin(view.rotation()) / view.pixelsPerBlock();
        double shortestRadius = Math.min(width, height) * 0.5D;
        RasterScratch.SampleScale scale = RasterScratch.SampleScale.at(view.pixelsPerBlock(), sampleMargin);
        for (int y = 0; y < height; y++) {
            double localY = y + 0.5D - height * 0.5D;
            for (int x = 0; x < width; x++) {
                double localX = x + 0.5D - width * 0.5D;
                // mapCoverage is the distance in pixels from the pixel centre to the shape's edge;
                // on a 100×100 circle the pixel at x = y = 49 is about 0.707 from the centre and
                // gets about 49.3.
                double mapCoverage = circular ? shortestRadius - Math.sqrt(localX * localX + localY * localY)
                        : Math.min(width * 0.5D - Math.abs(localX), height * 0.5D - Math.abs(localY));
                if (mapCoverage <= 0.0D) { output[y * width + x] = 0; continue; }
                double worldX = view.x() + cosine * localX + sine * localY;
                double worldZ = view.z() - sine * localX + cosine * localY;
                int color = scratch.sample(worldX, worldZ, scale);
                // Only the circle gets an antialiased rim, so a pixel whose centre lies 0.5 inside
                // the edge keeps half the opacity.
                double edgeCoverage = circular ? Math.min(1.0D, mapCoverage) : 1.0D;
                double mapOpacity = opacity * edgeCoverage;
                // The fade rises from 0 to the fade colour's alpha as mapCoverage drops from
                // coverageFade + 0.5 to coverageFade - 0.5, which shades a band about coverageFade
                // pixels in from the edge.
                double fade = coverageFade <= 0.0D ? 0.0D : (fadeColor >>> 24) / 255.0D
                        * Math.min(edgeCoverage, Math.clamp(
                        coverageFade - mapCoverage + 0.5D, 0.0D, 1.0D));
                // Composite the fade colour over the map pixel.
                double totalOpacity = fade + mapOpacity * (1.0D - fade);
                if (fade > 0.0D && totalOpacity > 0.0D) {
                    // Blending by fade / totalOpacity gives the fade colour its share of the
                    // combined alpha; for example, fade 0.5 over mapOpacity 1 gives a total of 1
                    // and an even mix.
                    color = ColorMath.blend(color, fadeColor, fade / totalOpacity);
                }
                output[y * width + x] = totalOpacity <= 0.0D ? 0
                        : ((int) Math.round(totalOpacity * 255.0D) << 24) | (color & 0xFFFFFF);
            }
        }
    }
}
