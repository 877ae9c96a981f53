/*
 * Lays out and draws the minimap's text panel: coordinate and biome lines plus the selected
 * waypoint's name and distance. buildLayout gathers the current strings and settings into a
 * PanelState. If that equals the previous state, it returns the cached LabelLayout. Otherwise it
 * wraps the text, reducing text scale until the rows fit, and asks MinimapLayout.measured for the
 * frame. render draws the waypoint marker when a destination section exists, then centres the
 * coordinate and biome lines with optional backgrounds.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.MinimapLayout;
import dev.melrenex.core.MinimapSettings;
import dev.melrenex.core.TextWrapper;
import dev.melrenex.core.Waypoint;
import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.BlockModelCache;
import dev.melrenex.fabric.AtlasText;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

public final class HudRenderer {
    /**
     * These two fields cache the last state and its result; buildLayout replaces both on a miss.
     */
    private PanelState lastState;
    private LabelLayout lastLayout;

    // Inputs that determine the layout; the cached layout is reused while they are unchanged
    private record PanelState(long resources, int sw, int sh, double physical, int size, double hud, double info, int margin, int corner, boolean custom, double x, double y, boolean above, String coordinates, String biome, String destination, String distance) {}
    public record LabelLayout(MinimapLayout layout, double textScale, List<String> coordinates, List<String> biome, List<String> destination, List<String> distance) {}

    public LabelLayout buildLayout(AtlasClient client, int sw, int sh, double physical) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        MinimapSettings settings = client.preferences;
        // The string is empty with no player or with coordinates disabled. With altitude on it
        // includes Y.
        String coordinates = player == null || !settings.coordinates ? "" : settings.altitude
            ? Draw.localize("coordinates_xyz", player.getBlockX(), player.getBlockY(), player.getBlockZ())
            : Draw.localize("coordinates_xz", player.getBlockX(), player.getBlockZ());
        String biome = "";
        if (player != null && settings.biome && minecraft.level != null) {
            // The biome text stays empty when the biome holder has no key.
            biome = minecraft.level.getBiome(player.blockPosition()).unwrapKey().map(b -> AtlasText.translateId(b.identifier().toString(), "biome")).orElse("");
        }
        // A waypoint is used only when selectedDistance is on. Without a player the distance stays
        // 0.
        Waypoint waypoint = settings.selectedDistance ? client.getSelectedWaypoint() : null;
        double distance = player == null || waypoint == null ? 0 : waypoint.distance(player.getX(), player.getZ());
        String destination = waypoint == null ? "" : waypoint.name();
        // Under 0.75 blocks this reads as arrived. Otherwise the distance is rounded, so 12.4
        // shows as 12.
        String distanceText = waypoint == null ? "" : distance < 0.75 ? Draw.localize("arrived") : Draw.localize("distance_blocks", Math.round(distance));
        // The state holds the formatted distance rather than the raw one, so movement that keeps
        // the same rounded number reuses the cached layout. The cache version forces a relayout
        // when it changes.
        PanelState state = new PanelState(BlockModelCache.getCacheVersion(), sw, sh, physical, settings.size, settings.hudScale, settings.infoScale, settings.margin, settings.corner, settings.customPosition, settings.positionX, settings.positionY, settings.infoAbove, coordinates, biome, destination, distanceText);
        if (state.equals(lastState)) return lastLayout;
        lastState = state;

        // The margin is capped at 10% of the smaller side; with sh 100 and margin 20 it becomes
        // 10.
        double margin = Math.min(settings.margin, Math.min(sw, sh) * 0.1);
        double maxWidth = sw - margin * 2;
        double maxHeight = sh - margin * 2;
        double configuredWidth = Math.min(maxWidth, settings.size * settings.hudScale);
        // This value is in physical pixels and comes from roundAtLeastOne. The loop steps it down
        // by 1 and divides by physical to get GUI units.
        double desiredTextScale = TextWrapper.roundAtLeastOne(settings.hudScale * settings.infoScale * physical);
        boolean widthFinalized = false;
        double textScale;
        double panelWidth;
        List<String> coordinateLines;
        List<String> biomeLines;
        List<String> destinationLines;
        List<String> distanceLines;
        double topHeight;
        double bottomHeight;
        // Shrink the text until the panel fits; as a last resort widen the panel to the full width once
        while (true) {
            textScale = desiredTextScale / physical;
            int widestWord = 0;
            // The widest single word sets a floor on panel width.
            for (String value : List.of(coordinates, biome, destination, distanceText)) {
                for (String word : value.split("\\s+")) widestWord = Math.max(widestWord, minecraft.font.width(word));
            }
            // Width is the largest of the configured width and the text needs times textScale.
            // Text needs are the coordinate or biome width + 8, or the widest word + 8, or + 36
            // when a destination exists, matching the larger waypoint inset.
            double measuredWidth = Math.max(configuredWidth, Math.max(Math.max(minecraft.font.width(coordinates), minecraft.font.width(biome)) + 8, widestWord + (destination.isEmpty() ? 8 : 36)) * textScale);
            panelWidth = Math.min(maxWidth, measuredWidth);
            if (widthFinalized) panelWidth = maxWidth;
            // Budgets are in unscaled font units: panel width / textScale minus the 8 or 34 inset,
            // never below 1.
            int textBudget = Math.max(1, (int)Math.floor(panelWidth / textScale) - 8);
            int waypointBudget = Math.max(1, (int)Math.floor(panelWidth / textScale) - 34);
            coordinateLines = TextWrapper.wrap(coordinates, textBudget, minecraft.font::width);
            biomeLines = TextWrapper.wrap(biome, textBudget, minecraft.font::width);
            destinationLines = TextWrapper.wrap(destination, waypointBudget, minecraft.font::width);
            distanceLines = TextWrapper.wrap(distanceText, waypointBudget, minecraft.font::width);
            int infoRows = coordinateLines.size() + biomeLines.size();
            // Each row is 11 units, plus 4, scaled, plus 6 of padding. The height is 0 when there
            // are no rows.
            topHeight = infoRows == 0 ? 0 : (infoRows * 11 + 4) * textScale + 6;
            // The destination section is at least 26 units tall before scaling.
            bottomHeight = destinationLines.isEmpty() ? 0 : Math.max(26, (destinationLines.size() + distanceLines.size()) * 11 + 6) * textScale + 6;
            // The panel fits when it leaves min(24, 20%) of maxHeight for the map. With maxHeight
            // 200 that means at most 176.
            if (topHeight + bottomHeight <= maxHeight - Math.min(24, maxHeight * 0.2)) break;
            // Text is shrunk first, one physical pixel per pass. Then the panel is widened to
            // maxWidth once. If it still does not fit, the overflowing result is kept.
            if (desiredTextScale > 1) { desiredTextScale -= 1; continue; }
            if (!widthFinalized && panelWidth < maxWidth) { widthFinalized = true; continue; }
            break;
        }

        MinimapLayout layout = MinimapLayout.measured(settings, sw, sh, settings.hudScale, panelWidth, topHeight, bottomHeight);
        // The result is stored so the next call with an equal state returns it unchanged.
        return lastLayout = new LabelLayout(layout, textScale, coordinateLines, biomeLines, destinationLines, distanceLines);
    }

    public void render(GuiGraphicsExtractor graphics, AtlasClient client, LabelLayout info, double playerYaw) {
        MinimapSettings settings = client.preferences;
        MinimapLayout layout = info.layout;
        double scale = info.textScale;
        double mapBottom = layout.mapTop(settings) + layout.size() * layout.scale();
        if (layout.destinationHeight() > 0) MarkerRenderer.drawMarker(graphics, client, client.getSelectedWaypoint(), info, mapBottom + 6, playerYaw);
        // Above the map, text starts 3 scaled units below the panel top. Below it, text starts
        // under the map and destination section plus 6.
        double y = settings.infoAbove ? layout.top() + 3 * scale : mapBottom + layout.destinationHeight() + 6;
        for (List<String> section : List.of(info.coordinates, info.biome)) for (String line : section) {
            int width = Minecraft.getInstance().font.width(line);
            // The background is centred on the line, with 3 units of padding each side, 11 units
            // tall, starting one unit above y.
            if (settings.infoBackground) Draw.drawRoundedRect(graphics, (int)Math.floor(layout.left() + (layout.width() - width * scale) * 0.5 - 3 * scale), (int)Math.floor(y - scale), (int)Math.ceil((width + 6) * scale), (int)Math.ceil(11 * scale), 0xB310171A);
            PixelText.drawText(graphics, line, layout.left() + layout.width() * 0.5, y, scale, settings.infoColor, true);
            y += 11 * scale;
        }
    }
}
