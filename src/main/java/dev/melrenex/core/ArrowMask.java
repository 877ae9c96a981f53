/*
 * Rasterizes a four-point arrow polygon into a 96×96 ARGB pixel array tinted by one color. Each
 * pixel center is mapped into a 16-unit square centered on the origin. Its signed distance to the
 * polygon then drives anti-aliased coverage for the body fill, a dark outline band and a faint
 * offset shadow.
 */
package dev.melrenex.core;

public final class ArrowMask {
  public static final int MASK_SIZE = 96;
  public static final int MASK_MARGIN = 16;

  private static final double[] POLY_X = {0.0, 4.5, 0.0, -4.5};
  private static final double[] POLY_Y = {-6.0, 6.0, 3.6, 6.0};

  private ArrowMask() { }

  public static int[] buildMask(int color) {
    int[] mask = new int[MASK_SIZE * MASK_SIZE];
    // Each pixel spans 1/6 unit, so column 0 maps to px = 0.5/6 − 8 ≈ −7.92 and column 48 maps to
    // ≈ 0.08.
    double scale = 16.0 / MASK_SIZE;
    for (int row = 0; row < MASK_SIZE; row++) {
      for (int column = 0; column < MASK_SIZE; column++) {
        double px = (column + 0.5) * scale - 8.0;
        double py = (row + 0.5) * scale - 8.0;
        double distance = distance(px, py);
        // Coverage ramps linearly over about one pixel around a set distance: the fill ramps
        // around −0.1, just inside the edge, and the outline around 0.75 outside it.
        double fill = Math.clamp(0.5 - (distance + 0.1) / scale, 0.0, 1.0);
        double outline = Math.clamp(0.5 - (distance - 0.75) / scale, 0.0, 1.0);
        // The shadow uses the shape shifted 0.3 units toward larger rows and grown to 1.15. It is
        // drawn at 20% strength and only where the outline does not already cover.
        double shadow = Math.clamp(0.5 - (distance(px, py - 0.3) - 1.15) / scale, 0.0, 1.0)
            * 0.2 * (1.0 - outline);
        double alpha = outline + shadow;
        if (alpha == 0.0) {
          continue;
        }
        double shade = px < 0.0 ? 1.08 : 0.91;
        int red = shade(((color >> 16) & 255), shade, fill, outline, alpha);
        int green = shade(((color >> 8) & 255), shade, fill, outline, alpha);
        int blue = shade((color & 255), shade, fill, outline, alpha);
        int opacity = (int) Math.round(alpha * 255.0);
        mask[row * MASK_SIZE + column] = (opacity << 24) | (red << 16) | (green << 8) | blue;
      }
    }
    return mask;
  }

  private static int shade(int channel, double shade, double fill, double outline,
      double alpha) {
    double body = Math.min(255.0, channel * shade) * fill;
    double ring = 18.0 * (outline - fill);
    // Body and ring are premultiplied by coverage, so dividing by alpha gives a straight color. A
    // shadow-only pixel with alpha 0.2 gets channel 0.
    return (int) Math.round((body + ring) / alpha);
  }

  // Signed distance to the arrow polygon, negative inside.
  private static double distance(double px, double py) {
    double minimumDistance = Double.POSITIVE_INFINITY;
    boolean inside = false;
    for (int index = 0, previous = POLY_X.length - 1; index < POLY_X.length; previous = index++) {
      double edgeX = POLY_X[index] - POLY_X[previous];
      double edgeY = POLY_Y[index] - POLY_Y[previous];
      double projection = Math.clamp(((px - POLY_X[previous]) * edgeX + (py - POLY_Y[previous]) * edgeY)
          / (edgeX * edgeX + edgeY * edgeY), 0.0, 1.0);
      minimumDistance = Math.min(minimumDistance,
          Math.hypot(px - POLY_X[previous] - projection * edgeX,
              py - POLY_Y[previous] - projection * edgeY));
      boolean currentAbove = POLY_Y[index] > py;
      boolean previousAbove = POLY_Y[previous] > py;
      // This is an even-odd test that counts edges crossing a ray toward +x from the point.
      // Horizontal edges fail the first check, so the division never sees a zero height.
      if (currentAbove != previousAbove
          && px < (POLY_X[previous] - POLY_X[index]) * (py - POLY_Y[index])
          / (POLY_Y[previous] - POLY_Y[index]) + POLY_X[index]) {
        inside = !inside;
      }
    }
    return inside ? -minimumDistance : minimumDistance;
  }
}
