package dev.melrenex.core;

/**
 * Immutable camera: a world center, a positive scale and a rotation in radians. screen turns a
 * world point into a rotated, scaled offset from the center, and world applies the inverse
 * rotation and divides by the scale.
 */
public record MapView(double x, double z, double pixelsPerBlock, double rotation) {
    public record ScreenPoint(double x, double y) {
    }

    public MapView {
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(rotation)
                || !Double.isFinite(pixelsPerBlock) || pixelsPerBlock <= 0) // finite only
            throw new IllegalArgumentException("Invalid camera");
    }

    public ScreenPoint screen(double worldX, double worldZ) {
        double dx = (worldX - x) * pixelsPerBlock, dz = (worldZ - z) * pixelsPerBlock;
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        return new ScreenPoint(cos * dx - sin * dz, sin * dx + cos * dz);
    }

    public ScreenPoint world(double screenX, double screenY) {
        double cos = Math.cos(rotation), sin = Math.sin(rotation);
        return new ScreenPoint(x + (cos * screenX + sin * screenY) / pixelsPerBlock,
                z + (-sin * screenX + cos * screenY) / pixelsPerBlock);
    }

    public static double approachAngle(double current, double target, double fraction) {
        // IEEEremainder picks the shortest signed arc: going from 350° to 10°, as degrees for
        // clarity, the difference -340° becomes +20°.
        return current + Math.IEEEremainder(target - current, Math.PI * 2) * fraction;
    }
}
