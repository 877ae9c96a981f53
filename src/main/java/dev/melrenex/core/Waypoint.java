/*
 * Immutable waypoint whose compact constructor rejects invalid fields and forces the color to be
 * opaque; distance measures horizontally.
 */
package dev.melrenex.core;

import java.util.UUID;

public record Waypoint(
        UUID id,
        String name,
        String dimension,
        double x,
        int y,
        double z,
        int color,
        WaypointIcon icon,
        boolean visible) {
    public enum WaypointIcon { PIN, HOME, FLAG, STAR }

    public Waypoint {
        // The ISO-control check also bars tabs and line breaks in names, which keeps the
        // tab-separated lines from WaypointIo readable.
        if (id == null || name == null || name.isBlank() || name.length() > 48
                || name.chars().anyMatch(Character::isISOControl)
                || dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") || dimension.length() > 160
                || !Double.isFinite(x) || !Double.isFinite(z)
                || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000
                || y < -2048 || y > 4096 || icon == null) {
            throw new IllegalArgumentException("Invalid waypoint");
        }
        // The alpha byte is forced on, so 0x00ff00 is stored as 0xff00ff00.
        color |= 0xff000000;
    }

    public double distance(double atX, double atZ) {
        // Uses only x and z; the height y is ignored.
        return Math.hypot(x - atX, z - atZ);
    }
}
