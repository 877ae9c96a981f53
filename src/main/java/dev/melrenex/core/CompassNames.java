/*
 * Turns an angle in radians into one of eight "compass_" keys by rounding it to the nearest 45°
 * sector, so 0 gives "compass_s" and π/2 gives "compass_w".
 */
package dev.melrenex.core;

public final class CompassNames {
    private static final String[] SECTORS = {"s", "sw", "w", "nw", "n", "ne", "e", "se"};

    private CompassNames() {}

    public static String compassName(double angleRadians) {
        double angle = Math.toDegrees(Math.IEEEremainder(angleRadians, Math.TAU));
        int sector = Math.floorMod((int) Math.floor(angle / 45.0D + 0.5D), 8);
        return "compass_" + SECTORS[sector];
    }
}
