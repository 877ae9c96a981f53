/*
 * Smooths a heading by moving a fixed fraction of the remaining arc on each update. The first
 * update after construction or reset snaps to the target.
 */
package dev.melrenex.core;

public final class RotationSmoother { // shortest arc, no inertia
    private boolean initialized;
    private double angle;

    public double update(double target, double elapsedSeconds, boolean active) {
        if (!initialized) {
            this.angle = target;
            initialized = true;
            return this.angle;
        }
        // The fraction is 1 - exp(-32·dt), with dt capped at 0.1 s: at 60 fps this is about 0.41,
        // and at 0.1 s about 0.96; when inactive, the heading jumps to an angle equivalent to the
        // target.
        double fraction = active ? 1.0 - Math.exp(-Math.clamp(elapsedSeconds, 0.0, 0.1) * 32.0) : 1.0;
        return this.angle = MapView.approachAngle(this.angle, target, fraction);
    }

    public void reset() {
        initialized = false;
    }
}
