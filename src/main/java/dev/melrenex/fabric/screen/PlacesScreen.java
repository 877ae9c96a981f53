/*
 * Shows the client's saved places as a paged, searchable list with select, edit, two-step delete,
 * new, export and import controls. The list is rebuilt from scratch whenever state changes: click
 * handlers update the page, filter, selection or pending delete, then call rebuildWidgets, which
 * runs initLayout again. The tick method watches the search text and the place count and triggers
 * the same rebuild, resetting to the first page. Places can also be imported by dropping a single
 * file onto the screen.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.Waypoint;
import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.AtlasText;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class PlacesScreen extends AtlasScreen {
    private int page;
    private boolean allDimensions;
    private UUID pendingDeleteId;
    private EditBox filePathField;
    private EditBox searchField;
    private String searchText = "";

    public PlacesScreen(AtlasClient client, Screen parent) {
        super(client, parent, "places");
    }

    /**
     * Keeps places in the current dimension unless all dimensions are shown, and matches the
     * search as a case-insensitive substring of the name, so an empty search keeps every place.
     */
    private List<Waypoint> filteredPlaces() {
        return atlasClient.points().stream()
                .filter(waypoint -> (allDimensions || waypoint.dimension().equals(atlasClient.dimension))
                && waypoint.name().toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT)))
                .toList();
    }

    @Override
    protected void initLayout() {
        // Rows are at most 680 pixels wide, leaving at least 16 pixels of margin on each side, and
        // are centred.
        int rowWidth = Math.min(680, width - 32);
        int left = (width - rowWidth) / 2;
        addRenderableWidget(new MapButton(width - 90, 14, 74, 27, DrawHelper.text("back"), this::onClose));
        // Passing searchText as the initial value keeps the typed search across rebuilds, because
        // the field is recreated each time.
        searchField = addTextField(left, 60, rowWidth / 2, DrawHelper.text("search"), searchText, 48);
        searchField.setHint(Component.literal(DrawHelper.text("search")));
        searchField.setResponder(value -> searchText = value);
        addRenderableWidget(new MapButton(left + rowWidth / 2 + 8, 60, rowWidth / 2 - 8, 28,
                () -> DrawHelper.text(allDimensions ? "all_dimensions" : "this_dimension"), () -> {
                    allDimensions = !allDimensions;
                    page = 0;
                    rebuildWidgets();
                }));

        // Each row takes 38 pixels, with at least one row. For example, a height of 442 gives (442
        // - 214) / 38 = 6 rows.
        int visibleRows = Math.max(1, (height - 214) / 38);
        List<Waypoint> places = filteredPlaces();
        // Pulls out-of-range page values back into bounds, including -1 from the previous button
        // or one past the end from the next button. With 13 places and 6 rows, the last page is
        // (13 - 1) / 6 = 2.
        page = Math.clamp(page, 0, Math.max(0, (places.size() - 1) / visibleRows));
        for (int index = page * visibleRows; index < Math.min(places.size(), (page + 1) * visibleRows); index++) {
            Waypoint place = places.get(index);
            // Row position is relative to the first row on the page. Index 8 on page 1 with 6 rows
            // gives 98 + 2 * 38 = 174.
            int y = 98 + (index - page * visibleRows) * 38;
            MapButton select = new MapButton(left, y, rowWidth - 150, 32,
                    () -> place.name() + "  ·  " + (!place.dimension().equals(atlasClient.dimension)
                            ? AtlasText.dimensionName(place.dimension())
                            : minecraft.player == null ? ""
                                    : DrawHelper.text("distance_blocks", Math.round(place.distance(minecraft.player.getX(),
                                            minecraft.player.getZ())))), () -> {
                        atlasClient.selectedWaypointId = place.id();
                        // Choosing a place cancels any delete that is waiting for confirmation.
                        pendingDeleteId = null;
                        rebuildWidgets();
                    });
            // The selected place's button is highlighted.
            select.highlighted = place.id().equals(atlasClient.selectedWaypointId);
            addRenderableWidget(select);
            addRenderableWidget(new MapButton(left + rowWidth - 144, y, 70, 32, DrawHelper.text("edit"),
                    () -> minecraft.setScreen(new PlaceEditScreen(atlasClient, this, place, place.x(), place.y(), place.z()))));
            addRenderableWidget(new MapButton(left + rowWidth - 70, y, 70, 32,
                    () -> DrawHelper.text(place.id().equals(pendingDeleteId) ? "confirm" : "delete"), () -> {
                        // Deleting takes two clicks. The first only records the id, and the label
                        // supplier switches to "confirm" without a rebuild. The second click
                        // removes the place.
                        if (place.id().equals(pendingDeleteId)) {
                            atlasClient.removeWaypoint(place.id());
                            pendingDeleteId = null;
                            rebuildWidgets();
                        } else {
                            pendingDeleteId = place.id();
                        }
                    }));
        }
        int actionsY = height - 107;
        addRenderableWidget(new MapButton(left, actionsY, 30, 26, DrawHelper.text("previous_page"), () -> {
            page--;
            rebuildWidgets();
        }).setLabel("<"));
        addRenderableWidget(new MapButton(left + 34, actionsY, 30, 26, DrawHelper.text("next_page"), () -> {
            page++;
            rebuildWidgets();
        }).setLabel(">"));
        // The new-place button does nothing unless both a player and an atlas session exist. The
        // new place starts at the player's position.
        addRenderableWidget(new MapButton(left + 72, actionsY, Math.max(50, rowWidth - 180), 26, DrawHelper.text("new_place"), () -> {
            if (minecraft.player != null && atlasClient.atlasSession != null) {
                minecraft.setScreen(new PlaceEditScreen(atlasClient, this, null, minecraft.player.getX(),
                        minecraft.player.getY(), minecraft.player.getZ()));
            }
        }));
        addRenderableWidget(new MapButton(left + rowWidth - 100, actionsY, 100, 26, DrawHelper.text("export"), atlasClient::exportWaypoints));
        // Carries the typed path over from the previous field instance so a rebuild does not clear
        // it.
        filePathField = addTextField(left, height - 72, rowWidth - 106, DrawHelper.text("file_path"),
                filePathField == null ? "" : filePathField.getValue(), 1024);
        filePathField.setHint(Component.literal(DrawHelper.text("file_path")));
        addRenderableWidget(new MapButton(left + rowWidth - 100, height - 72, 100, 28, DrawHelper.text("import"), () -> {
            try {
                // Quotes are removed so that a quoted path can be pasted in. Any exception from
                // parsing or importing becomes an "invalid_path" status.
                atlasClient.importWaypoints(Path.of(filePathField.getValue().replace("\"", "")));
            } catch (Exception error) {
                atlasClient.setStatus("invalid_path");
            }
        }));
    }

    private String lastSearchText = "";
    /**
     * Starting at -1 guarantees a rebuild on the first tick, because a size is never negative.
     */
    private int lastPointCount = -1;

    @Override
    public void tick() {
        super.tick();
        // Rebuild the list when the search text or the number of places changes
        if (!lastSearchText.equals(searchText) || lastPointCount != atlasClient.points().size()) {
            // Focus is captured before the rebuild, which replaces searchField, and is restored
            // afterwards so typing continues uninterrupted.
            boolean focused = searchField.isFocused();
            lastSearchText = searchText;
            lastPointCount = atlasClient.points().size();
            page = 0;
            rebuildWidgets();
            if (focused) {
                setFocused(searchField);
            }
        }
    }

    public void onFilesDrop(List<Path> files) {
        // Imports only when exactly one file is dropped. Zero or several files produce a
        // "one_file" status instead.
        if (files.size() == 1) atlasClient.importWaypoints(files.getFirst());
        else atlasClient.setStatus("one_file");
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        drawHeader(graphics, DrawHelper.text("places") + " · " + atlasClient.getWorldName());
        drawFieldFrame(graphics, searchField);
        drawFieldFrame(graphics, filePathField);
        // Recomputes the filter each frame to decide whether to show the empty-list message.
        if (filteredPlaces().isEmpty()) {
            TextHelper.drawWrapped(graphics, DrawHelper.text("no_places"), 20,
                    height / 2 - 20, width - 40, 36, 0xFFE8ECE7);
        }
        TextHelper.drawWrapped(graphics, DrawHelper.text("import_hint"), 20, height - 42, width - 40, 18, 0xFF9CAEA9);
        // The widgets are drawn after the text and field frames, and the footer and fade overlay
        // are drawn on top of them.
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        drawFooter(graphics);
        drawFadeOverlay(graphics);
    }
}
