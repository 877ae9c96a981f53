package dev.melrenex.fabric.screen;

import dev.melrenex.core.Waypoint;
import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.Translations;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Lists waypoints with paging, search, a dimension filter, two-step delete, and import and export.
 */
public final class PlacesScreen extends AtlasScreen {
    private int page;
    private boolean allDimensions;
    private UUID pendingDeleteId;
    private class_342 filePathField;
    private class_342 searchField;
    private String searchText = "";

    public PlacesScreen(AtlasClient client, class_437 parent) {
        super(client, parent, "places");
    }

    /**
     * Matching is case-insensitive and by substring, so an empty search matches every place.
     */
    private List<Waypoint> filteredPlaces() {
        return atlasClient.points().stream()
                .filter(waypoint -> (allDimensions || waypoint.dimension().equals(atlasClient.dimension))
                && waypoint.name().toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT)))
                .toList();
    }

    @Override
    protected void initLayout() {
        int rowWidth = Math.min(680, field_22789 - 32);
        int left = (field_22789 - rowWidth) / 2;
        method_37063(new MapButton(field_22789 - 90, 14, 74, 27, DrawHelper.text("back"), this::method_25419));
        searchField = addTextField(left, 60, rowWidth / 2, DrawHelper.text("search"), searchText, 48);
        searchField.method_47404(class_2561.method_43470(DrawHelper.text("search")));
        searchField.method_1863(value -> searchText = value);
        method_37063(new MapButton(left + rowWidth / 2 + 8, 60, rowWidth / 2 - 8, 28,
                () -> DrawHelper.text(allDimensions ? "all_dimensions" : "this_dimension"), () -> {
                    allDimensions = !allDimensions;
                    page = 0;
                    method_41843();
                }));

        // One row is 38 pixels; at least one row is always shown, even on a short screen.
        int visibleRows = Math.max(1, (field_22790 - 214) / 38);
        List<Waypoint> places = filteredPlaces();
        // The clamp also undoes the previous and next buttons, which change page without bounds.
        // With 0 places the last page is 0, and with 10 places and 4 rows it is 2.
        page = Math.clamp(page, 0, Math.max(0, (places.size() - 1) / visibleRows));
        // The loop stops at the list size, so the last page may hold fewer rows.
        for (int index = page * visibleRows; index < Math.min(places.size(), (page + 1) * visibleRows); index++) {
            Waypoint place = places.get(index);
            int y = 98 + (index - page * visibleRows) * 38;
            MapButton select = new MapButton(left, y, rowWidth - 150, 32,
                    () -> place.name() + "  ·  " + (!place.dimension().equals(atlasClient.dimension)
                            ? Translations.dimensionLabel(place.dimension())
                            : field_22787.field_1724 == null ? ""
                                    : DrawHelper.text("distance_blocks", Math.round(place.distance(field_22787.field_1724.method_23317(),
                                            field_22787.field_1724.method_23321())))), () -> {
                        atlasClient.selectedId = place.id();
                        // Selecting a row cancels any pending delete.
                        pendingDeleteId = null;
                        method_41843();
                    });
            // The selected place's button is made inactive.
            select.active = place.id().equals(atlasClient.selectedId);
            method_37063(select);
            method_37063(new MapButton(left + rowWidth - 144, y, 70, 32, DrawHelper.text("edit"),
                    () -> field_22787.method_1507(new PlaceEditScreen(atlasClient, this, place, place.x(), place.y(), place.z()))));
            method_37063(new MapButton(left + rowWidth - 70, y, 70, 32,
                    () -> DrawHelper.text(place.id().equals(pendingDeleteId) ? "confirm" : "delete"), () -> {
                        // The first click only marks the place, so deleting needs a second click
                        // on the same row.
                        if (place.id().equals(pendingDeleteId)) {
                            atlasClient.removeWaypoint(place.id());
                            pendingDeleteId = null;
                            method_41843();
                        } else {
                            pendingDeleteId = place.id();
                        }
                    }));
        }
        int actionsY = field_22790 - 107;
        method_37063(new MapButton(left, actionsY, 30, 26, DrawHelper.text("previous_page"), () -> {
            page--;
            method_41843();
        }).setLabel("<"));
        method_37063(new MapButton(left + 34, actionsY, 30, 26, DrawHelper.text("next_page"), () -> {
            page++;
            method_41843();
        }).setLabel(">"));
        method_37063(new MapButton(left + 72, actionsY, Math.max(50, rowWidth - 180), 26, DrawHelper.text("new_place"), () -> {
            // A new place needs a player for its position, and the click does nothing while atlas
            // is null.
            if (field_22787.field_1724 != null && atlasClient.atlas != null) {
                field_22787.method_1507(new PlaceEditScreen(atlasClient, this, null, field_22787.field_1724.method_23317(),
                        field_22787.field_1724.method_23318(), field_22787.field_1724.method_23321()));
            }
        }));
        method_37063(new MapButton(left + rowWidth - 100, actionsY, 100, 26, DrawHelper.text("export"), atlasClient::exportWaypoints));
        filePathField = addTextField(left, field_22790 - 72, rowWidth - 106, DrawHelper.text("file_path"),
                filePathField == null ? "" : filePathField.method_1882(), 1024);
        filePathField.method_47404(class_2561.method_43470(DrawHelper.text("file_path")));
        method_37063(new MapButton(left + rowWidth - 100, field_22790 - 72, 100, 28, DrawHelper.text("import"), () -> {
            try {
                // Quotes are removed so a path pasted with surrounding quotes still resolves; an
                // invalid path throws and is reported as a status.
                atlasClient.importWaypoints(Path.of(filePathField.method_1882().replace("\"", "")));
            } catch (Exception error) {
                atlasClient.setStatus("invalid_path");
            }
        }));
    }

    /**
     * -1 never equals a real size, so the first tick always rebuilds.
     */
    private String lastSearchText = "";
    private int lastPointCount = -1;

    @Override
    public void method_25393() {
        super.method_25393();
        // Rebuild the list when the search text or the number of places changes
        if (!lastSearchText.equals(searchText) || lastPointCount != atlasClient.points().size()) {
            // A rebuild recreates the search field, so its focus is read before the rebuild and
            // restored afterwards.
            boolean focused = searchField.method_25370();
            lastSearchText = searchText;
            lastPointCount = atlasClient.points().size();
            page = 0;
            method_41843();
            if (focused) {
                method_25395(searchField);
            }
        }
    }

    /**
     * Files dropped onto the screen are imported only when exactly one is dropped.
     */
    public void method_29638(List<Path> files) {
        if (files.size() == 1) atlasClient.importWaypoints(files.getFirst());
        else atlasClient.setStatus("one_file");
    }

    @Override
    protected void renderContent(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        drawHeader(graphics, DrawHelper.text("places") + " · " + atlasClient.currentSourceName());
        drawFieldFrame(graphics, searchField);
        drawFieldFrame(graphics, filePathField);
        if (filteredPlaces().isEmpty()) {
            TextHelper.drawWrapped(graphics, DrawHelper.text("no_places"), 20,
                    field_22790 / 2 - 20, field_22789 - 40, 36, 0xFFE8ECE7);
        }
        TextHelper.drawWrapped(graphics, DrawHelper.text("import_hint"), 20, field_22790 - 42, field_22789 - 40, 18, 0xFF9CAEA9);
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        drawFooter(graphics);
        drawFadeOverlay(graphics);
    }
}
