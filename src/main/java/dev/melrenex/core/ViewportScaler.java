/*
 * Snaps a view's center so that, at the combined scale, the view's left and top edges fall on
 * whole screen pixels.
 */
package dev.melrenex.core;

public final class ViewportScaler {
    private ViewportScaler() {
    }

    public static MapView scaledView(MapView view, double unscaledZoom, int viewWidth, int viewHeight) {
        double scale = view.pixelsPerBlock() * unscaledZoom;
        double x = alignCoord(view.x() * scale, viewWidth) / scale;
        double z = alignCoord(view.z() * scale, viewHeight) / scale;
        return new MapView(x, z, view.pixelsPerBlock(), 0.0);
    }

    private static double alignCoord(double c, int viewSize) {
        // Rounds the edge c minus half the size, then adds the half back; c = 10.3 and size 5 give
        // an edge of 8 and return 10.5.
        return Math.floor(c - (0.5 * viewSize) + 0.5) + (0.5 * viewSize);
    }
}
