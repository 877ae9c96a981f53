package dev.melrenex.core;

/** The view a raster was drawn for, and the test whether it still covers another view. */
public record ViewKey(MapView view, double logicalWidth, double logicalHeight) {
    /**
     * Each corner of the width x height viewport of view, rotated into the key's frame, must lie
     * within fraction of the key's half extent, scaled by the zoom ratio.
     */
    public boolean covers(MapView view, int width, int height, double fraction) {
        double scaleFactor = view.pixelsPerBlock() / this.view.pixelsPerBlock();
        MapView.ScreenPoint center = view.screen(this.view.x(), this.view.z());
        double cosine = Math.cos(view.rotation());
        double sine = Math.sin(view.rotation());
        double halfWidth = logicalWidth * scaleFactor * 0.5 * fraction;
        double halfHeight = logicalHeight * scaleFactor * 0.5 * fraction;
        for (int signX : new int[]{-1, 1}) {
            for (int signY : new int[]{-1, 1}) {
                double pixelX = signX * width * 0.5 - center.x();
                double pixelY = signY * height * 0.5 - center.y();
                if (Math.abs(pixelX * cosine + pixelY * sine) > halfWidth
                        || Math.abs(-pixelX * sine + pixelY * cosine) > halfHeight) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Scale drift beyond 0.8 to 1.25, or corners outside 88% of the raster, need a new one. */
    public boolean needsRefresh(MapView view, int width, int height) {
        double scaleFactor = view.pixelsPerBlock() / this.view.pixelsPerBlock();
        return scaleFactor < 0.8 || scaleFactor > 1.25 || !covers(view, width, height, 0.88);
    }
}
