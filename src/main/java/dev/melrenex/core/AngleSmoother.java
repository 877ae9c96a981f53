/*
 * Eases an angle toward a target: the first call after construction or reset jumps straight to it,
 * and later calls move a fraction that grows with elapsed time.
 */
package dev.melrenex.core;

public final class AngleSmoother {
  private boolean initialized;
  private double smoothedAngle;

  public double smooth(double targetAngle, double deltaSeconds, boolean smooth) {
    if (!initialized) {
      smoothedAngle = targetAngle;
      initialized = true;
    } else {
      double weight = smooth
          ? 1.0 - Math.exp(-Math.clamp(deltaSeconds, 0.0, 0.1) * 32.0)
          : 1.0;
      smoothedAngle = MapView.approachAngle(smoothedAngle, targetAngle, weight);
    }
    return smoothedAngle;
  }

  public void reset() {
    initialized = false;
  }
}
