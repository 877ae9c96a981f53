/*
 * Draws one waypoint's label panel on the HUD from a precomputed label layout. It draws an
 * optional rounded background, a vertical bar in the waypoint's colour, a direction pointer, then
 * the destination and distance text lines. Every offset is multiplied by the label's text scale,
 * so the whole panel grows or shrinks together. Nothing is drawn when there is no local player or
 * no waypoint.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.MinimapLayout;
import dev.melrenex.core.MinimapSettings;
import dev.melrenex.core.Waypoint;
import dev.melrenex.core.WaypointMath;
import dev.melrenex.fabric.AtlasClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

/** HUD rendering of a waypoint label: colour bar, direction marker, name and distance lines. */
public final class MarkerRenderer {
    private MarkerRenderer() {
    }

    public static void drawMarker(GuiGraphicsExtractor graphics, AtlasClient client, Waypoint waypoint, HudRenderer.LabelLayout label, double baseTop, double yaw) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || waypoint == null) {
            return;
        }
        MinimapSettings settings = client.preferences;
        MinimapLayout layout = label.layout();
        double scale = label.textScale();

        double left = layout.left();
        // Six units are trimmed off the layout's destination height to get the panel height used
        // below.
        double height = layout.destinationHeight() - 6.0;
        if (settings.infoBackground) {
            Draw.drawRoundedRect(graphics, (int) left, (int) baseTop, (int) Math.ceil(layout.width()), (int) Math.ceil(height), 0xB310171A);
        }
        // The colour bar is 2·scale wide and inset 4·scale from the top and bottom of the panel.
        graphics.fill((int) left, (int) (baseTop + 4 * scale), (int) Math.ceil(left + 2 * scale), (int) (baseTop + height - 4 * scale), waypoint.color());

        // Within 0.75 units of the waypoint in x/z, a direction is meaningless, so a dot is drawn
        // instead of the pointer, in the same spot.
        if (waypoint.distance(player.getX(), player.getZ()) < 0.75) {
            Draw.drawCircle(graphics, (int) (left + 13 * scale), (int) (baseTop + 13 * scale), Math.max(1, (int) (3 * scale)), settings.playerColor);
        } else {
            Draw.drawScaledPointer(graphics, left + 13 * scale, baseTop + 13 * scale, WaypointMath.relativeAngle(player.getX(), player.getZ(), yaw, waypoint.x(), waypoint.z()), settings.playerColor, 0.7 * scale);
        }

        // Text starts 3·scale below the top, and each line advances 11·scale. At scale 1, the
        // lines sit at baseTop+3, +14, +25 and so on, with the distance lines continuing after the
        // destination lines.
        double rowY = baseTop + 3 * scale;
        for (String line : label.destination()) {
            PixelText.drawText(graphics, line, left + 28 * scale, rowY, scale, settings.infoColor, false);
            rowY += 11 * scale;
        }
        for (String line : label.distance()) {
            PixelText.drawText(graphics, line, left + 28 * scale, rowY, scale, 0xFF9CAEA9, false);
            rowY += 11 * scale;
        }
    }
}
