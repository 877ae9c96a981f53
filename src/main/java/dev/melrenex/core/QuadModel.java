/*
 * Rasterizes textured quads into an 8x8 Palette by sampling each cell center, (x + 0.5) / 8 on x
 * and z. Each quad is tested as two triangles, and every hit yields an interpolated height and a
 * tinted color. The hits are sorted lowest first and composited with over onto a base color. The
 * base is the existing terrain, or a fixed color when there is none, and a fluid overlay replaces
 * that base. When no quad has area in x/z, a flat terrain texture is sampled instead, unless an
 * overlay is given.
 */
package dev.melrenex.core;

import java.util.List;
import java.util.function.IntUnaryOperator;

public final class QuadModel {
    private QuadModel() {}

    @FunctionalInterface
    public interface Sampler {
        int sample(double u, double v);
    }
    /**
     * Here y is the height used for ordering hits, and u and v are texture coordinates.
     */
    public record Vertex(double x, double y, double z, double u, double v) {}

    /**
     * A tint below zero means no tint; otherwise it is passed to the tints operator.
     */
    public record Face(
            Vertex a,
            Vertex b,
            Vertex c,
            Vertex d,
            Sampler texture,
            int tint) {}

    /**
     * Face hits at or below height are dropped, and the fluid texture becomes the base.
     */
    public record FluidLayer(Sampler texture, int tint, double height) {}

    public static Palette build(
            List<Face> faces,
            IntUnaryOperator tints,
            Sampler terrainTexture,
            int terrainTint,
            Palette existingTerrain) {
        return build(faces, tints, terrainTexture, terrainTint, existingTerrain, null);
    }

    public static Palette build(
            List<Face> faces,
            IntUnaryOperator tints,
            Sampler terrainTexture,
            int terrainTint,
            Palette existingTerrain,
            FluidLayer overlay) {
        int[] out = new int[64];
        // Each face adds at most one hit per cell, and the extra slot lets the terrain fallback
        // fit when faces is empty.
        double[] bestDepths = new double[faces.size() + 1];
        int[] bestColors = new int[bestDepths.length];
        // A quad counts as present when its two triangles have a combined area above the epsilon.
        boolean hasFaces = faces.stream().anyMatch(t ->
                Math.abs(edgeFunction(t.a(), t.b(), t.c()))
                        + Math.abs(edgeFunction(t.a(), t.c(), t.d())) > 1e-8);
        double[] bary = new double[3];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                double px = (x + 0.5) / 8.0;
                double pz = (y + 0.5) / 8.0;
                int count = 0;
                if (hasFaces) {
                    for (Face t : faces) {
                        // The second triangle is tried only if the first misses, so a point on the
                        // shared diagonal is counted once.
                        if (barycentric(t.a(), t.b(), t.c(), px, pz, bary)
                                || barycentric(t.a(), t.c(), t.d(), px, pz, bary)) {
                            if (overlay != null && bary[0] <= overlay.height() + 1e-6) {
                                continue;
                            }
                            int color = modulate(t.texture().sample(bary[1], bary[2]),
                                    t.tint() < 0 ? -1 : tints.applyAsInt(t.tint()));
                            // Alpha below 8 is treated as transparent.
                            if (color >>> 24 < 8) {
                                continue;
                            }
                            // Keep the hits sorted by height, lowest first.
                            int index = count++;
                            while (index > 0 && bestDepths[index - 1] > bary[0]) {
                                bestDepths[index] = bestDepths[index - 1];
                                bestColors[index] = bestColors[index - 1];
                                index--;
                            }
                            bestDepths[index] = bary[0];
                            bestColors[index] = color;
                        }
                    }
                } else if (terrainTexture != null && overlay == null) {
                    bestColors[count++] = modulate(terrainTexture.sample(px, pz), terrainTint);
                }
                int color = existingTerrain == null ? 0xFF26322C : existingTerrain.colorAt(x, y);
                if (overlay != null) {
                    // The overlay is drawn over the fixed color, so existing terrain is ignored.
                    color = over(modulate(overlay.texture().sample(px, pz), overlay.tint()), 0xFF26322C);
                }
                for (int i = 0; i < count; i++) {
                    color = over(bestColors[i], color);
                }
                out[y * 8 + x] = color;
            }
        }
        return new Palette(out);
    }

    /**
     * Returns twice the signed x/z area of the triangle; its sign gives the winding.
     */
    private static double edgeFunction(Vertex a, Vertex b, Vertex c) {
        return (b.x() - a.x()) * (c.z() - a.z()) - (b.z() - a.z()) * (c.x() - a.x());
    }

    private static boolean barycentric(Vertex a, Vertex b, Vertex c, double x, double z, double[] weights) {
        double area = edgeFunction(a, b, c);
        if (Math.abs(area) < 1e-8) {
            return false;
        }
        // u weights b, v weights c and w weights a. For a(0,0), b(1,0), c(0,1) and the point
        // (0.25, 0.25), area is 1, u = v = 0.25 and w = 0.5. Dividing by the signed area handles
        // either winding.
        double u = ((x - a.x()) * (c.z() - a.z()) - (z - a.z()) * (c.x() - a.x())) / area;
        double v = ((b.x() - a.x()) * (z - a.z()) - (b.z() - a.z()) * (x - a.x())) / area;
        double w = 1.0 - u - v;
        // The small negative tolerance keeps points lying on an edge inside.
        if (w < -1e-7 || u < -1e-7 || v < -1e-7) {
            return false;
        }
        // The array is filled with height, u and v, in that order.
        weights[0] = w * a.y() + u * b.y() + v * c.y();
        weights[1] = w * a.u() + u * b.u() + v * c.u();
        weights[2] = w * a.v() + u * b.v() + v * c.v();
        return true;
    }

    /**
     * Scales each channel by tint/255 and keeps the alpha of argb; for example, red 200 with tint
     * red 128 gives 100.
     */
    public static int modulate(int argb, int tint) {
        return (argb & 0xFF000000)
                | (((argb >> 16) & 255) * ((tint >> 16) & 255) / 255) << 16
                | (((argb >> 8) & 255) * ((tint >> 8) & 255) / 255) << 8
                | ((argb & 255) * (tint & 255) / 255);
    }

    /**
     * Bottom alpha is ignored and the result is opaque; top alpha 255 returns top's channels.
     */
    private static int over(int top, int bottom) {
        int alpha = top >>> 24;
        int inverse = 255 - alpha;
        return 0xFF000000
                | ((((top >> 16) & 255) * alpha + ((bottom >> 16) & 255) * inverse) / 255) << 16
                | ((((top >> 8) & 255) * alpha + ((bottom >> 8) & 255) * inverse) / 255) << 8
                | (((top & 255) * alpha + (bottom & 255) * inverse) / 255);
    }
}
