package dev.melrenex.fabric.screen;

import dev.melrenex.core.MapLayout;
import dev.melrenex.core.MinimapSettings;
import dev.melrenex.core.TextWrapper;
import dev.melrenex.core.Waypoint;
import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.ModelQuadCache;
import dev.melrenex.fabric.Translations;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;

/**
 * Caches the last layout and recomputes only when the inputs captured in PanelState change.
 */
public final class InfoPanelRenderer {
    private PanelState lastState;
    private PanelLayout lastLayout;

    // Inputs that determine the layout; the cached layout is reused while they are unchanged
    private record PanelState(long resources, int sw, int sh, double physical, int size, double hud, double info, int margin, int corner, boolean custom, double x, double y, boolean above, String coordinates, String biome, String destination, String distance) {}
    public record PanelLayout(MapLayout layout, double textScale, List<String> coordinates, List<String> biome, List<String> destination, List<String> distance) {}

    public PanelLayout computeLayout(AtlasClient client, int sw, int sh, double physical) {
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        MinimapSettings settings = client.preferences;
        // Empty strings mean the section is hidden; they wrap to no lines and take no height.
        String coordinates = player == null || !settings.showCoordinates ? "" : settings.showYCoordinate
            ? DrawHelper.text("coordinates_xyz", player.method_31477(), player.method_31478(), player.method_31479())
            : DrawHelper.text("coordinates_xz", player.method_31477(), player.method_31479());
        String biome = "";
        if (player != null && settings.showBiome && minecraft.field_1687 != null) {
            biome = minecraft.field_1687.method_23753(player.method_24515()).method_40230().map(b -> Translations.localizedId(b.method_29177().toString(), "biome")).orElse("");
        }
        Waypoint waypoint = settings.showDestination ? client.selectedWaypoint() : null;
        double distance = player == null || waypoint == null ? 0 : waypoint.distance(player.method_23317(), player.method_23321());
        String destination = waypoint == null ? "" : waypoint.name();
        // Under 0.75 blocks shows "arrived"; otherwise distance is rounded, so 12.5 shows 13.
        String distanceText = waypoint == null ? "" : distance < 0.75 ? DrawHelper.text("arrived") : DrawHelper.text("distance_blocks", Math.round(distance));
        // Resource version is part of the key so font or resource reloads invalidate the cached
        // layout.
        PanelState state = new PanelState(ModelQuadCache.resourceVersion(), sw, sh, physical, settings.mapSize, settings.hudScale, settings.infoScale, settings.margin, settings.corner, settings.customPosition, settings.positionX, settings.positionY, settings.infoAbove, coordinates, biome, destination, distanceText);
        // Record equality compares every component, including the strings, so text changes also
        // trigger a relayout.
        if (state.equals(lastState)) return lastLayout;
        lastState = state;

        // The margin is capped at 10% of the smaller screen side.
        double margin = Math.min(settings.margin, Math.min(sw, sh) * 0.1);
        double maxWidth = sw - margin * 2;
        double maxHeight = sh - margin * 2;
        double configuredWidth = Math.min(maxWidth, settings.mapSize * settings.hudScale);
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
            // desiredTextScale is in whole physical pixels; dividing by physical gives GUI units,
            // for example 3 / 2 = 1.5.
            textScale = desiredTextScale / physical;
            int actualWidth = 0;
            // The longest single word sets a floor on the width, since wrapping cannot split
            // words.
            for (String value : List.of(coordinates, biome, destination, distanceText)) {
                for (String word : value.split("\\s+")) actualWidth = Math.max(actualWidth, minecraft.field_1772.method_1727(word));
            }
            // 36 leaves room for the icon column beside waypoint text; 8 is horizontal padding.
            double measuredWidth = Math.max(configuredWidth, Math.max(Math.max(minecraft.field_1772.method_1727(coordinates), minecraft.field_1772.method_1727(biome)) + 8, actualWidth + (destination.isEmpty() ? 8 : 36)) * textScale);
            panelWidth = Math.min(maxWidth, measuredWidth);
            if (widthFinalized) panelWidth = maxWidth;
            // Budgets are in unscaled font units and never below 1, so wrapping always has a
            // positive width.
            int textBudget = Math.max(1, (int)Math.floor(panelWidth / textScale) - 8);
            int waypointBudget = Math.max(1, (int)Math.floor(panelWidth / textScale) - 34);
            coordinateLines = TextWrapper.wrap(coordinates, textBudget, minecraft.field_1772::method_1727);
            biomeLines = TextWrapper.wrap(biome, textBudget, minecraft.field_1772::method_1727);
            destinationLines = TextWrapper.wrap(destination, waypointBudget, minecraft.field_1772::method_1727);
            distanceLines = TextWrapper.wrap(distanceText, waypointBudget, minecraft.field_1772::method_1727);
            int biomeRows = coordinateLines.size() + biomeLines.size();
            topHeight = biomeRows == 0 ? 0 : (biomeRows * 11 + 4) * textScale + 6;
            bottomHeight = destinationLines.isEmpty() ? 0 : Math.max(26, (destinationLines.size() + distanceLines.size()) * 11 + 6) * textScale + 6;
            // Keeps at least 24 units, or 20% of the available height if less, free for the map
            // itself.
            if (topHeight + bottomHeight <= maxHeight - Math.min(24, maxHeight * 0.2)) break;
            // Text shrinks by one physical pixel step at a time down to 1 before the width is
            // touched.
            if (desiredTextScale > 1) { desiredTextScale -= 1; continue; }
            // The width is forced to maximum at most once; if it still does not fit, the
            // overflowing layout is used.
            if (!widthFinalized && panelWidth < maxWidth) { widthFinalized = true; continue; }
            break;
        }

        MapLayout layout = MapLayout.measured(settings, sw, sh, settings.hudScale, panelWidth, topHeight, bottomHeight);
        return lastLayout = new PanelLayout(layout, textScale, coordinateLines, biomeLines, destinationLines, distanceLines);
    }

    public void renderPanel(class_332 graphics, AtlasClient client, PanelLayout info, double playerYaw) {
        MinimapSettings settings = client.preferences;
        MapLayout layout = info.layout;
        double scale = info.textScale;
        double mapBottom = layout.mapTop(settings) + layout.size() * layout.scale();
        if (layout.destinationHeight() > 0) MarkerRenderer.drawDestination(graphics, client, client.selectedWaypoint(), info, mapBottom + 6, playerYaw);
        // With info above the map, text starts near the layout top; otherwise below the map and
        // the destination row.
        double y = settings.infoAbove ? layout.top() + 3 * scale : mapBottom + layout.destinationHeight() + 6;
        for (List<String> section : List.of(info.coordinates, info.biome)) for (String line : section) {
            int width = class_310.method_1551().field_1772.method_1727(line);
            // The background is centred on the line and padded 3 scaled units each side.
            if (settings.textBackground) DrawHelper.fillRoundedRect(graphics, (int)Math.floor(layout.left() + (layout.width() - width * scale) * 0.5 - 3 * scale), (int)Math.floor(y - scale), (int)Math.ceil((width + 6) * scale), (int)Math.ceil(11 * scale), -1290791142);
            TextRenderer.drawText(graphics, line, layout.left() + layout.width() * 0.5, y, scale, settings.textColor, true);
            y += 11 * scale;
        }
    }
}
