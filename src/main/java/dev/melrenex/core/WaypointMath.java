/*
 * Screen hit-testing for waypoints, a marker id comparison and the bearing of a target relative to
 * the camera.
 */
package dev.melrenex.core;

import java.util.List;
import java.util.UUID;

public final class WaypointMath {
    private WaypointMath() {}

    public static Waypoint findNearest(List<Waypoint> waypoints, MapView view,
                                       double mouseX, double mouseY, double guiScale) {
        // The pick radius is at least 8 pixels and grows with the GUI scale. It shrinks to each
        // closer hit, so the nearest visible waypoint wins and ties keep the earlier one.
        double radius = Math.max(8, 8 * guiScale);
        Waypoint near = null;
        for (var waypoint : waypoints) {
            if (!waypoint.visible()) continue;
            var p = view.screen(waypoint.x(), waypoint.z());
            double distance = Math.hypot(p.x() - mouseX, p.y() - mouseY);
            if (distance < radius) {
                radius = distance;
                near = waypoint;
            }
        }
        return near;
    }

    public static UUID idIfDifferent(UUID marker, Waypoint waypoint) {
        // Returns null when the waypoint already is the marked one.
        return waypoint.id().equals(marker) ? null : waypoint.id();
    }

    // Bearing to the target relative to the camera yaw, normalized to [-PI, PI]
    public static double relativeAngle(double fromX, double fromZ, double cameraYaw,
                                       double targetX, double targetZ) {
        double worldAngle = Math.atan2(targetX - fromX, fromZ - targetZ);
        double relative = worldAngle - cameraYaw - Math.PI;
        // Wraps into [-PI, PI]: a relative angle of 4 becomes 4 - 2PI, about -2.28.
        return Math.IEEEremainder(relative, Math.PI * 2.0);
    }
}
