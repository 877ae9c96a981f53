/*
 * Lists the client's waypoints as pages of button rows, filtered by a name search and by
 * dimension, with select, edit and two-click delete per row, plus paging, new-place, export and
 * import controls. Every change of view state is applied by rebuilding all widgets from the
 * current fields, so highlights and row positions are fixed at build time. tick() rebuilds and
 * returns to the first page when the search text or the waypoint count changes. Dropping exactly
 * one file onto the screen imports it.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.Waypoint;
import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.AtlasText;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlaceListScreen extends ScaledScreen
{
    private int page;
    private boolean allDimensions;
    private UUID confirmDeleteId;
    private EditBox filePathBox;
    private EditBox searchBox;
    private String query = "";

    public PlaceListScreen(AtlasClient client, Screen parent)
    {
        super(client, parent, "places");
    }

    private List<Waypoint> filteredPlaces()
    {
        // Case-insensitive substring match on the name; an empty query keeps every place. The list
        // is recomputed on each call, including every render.
        return client.points().stream()
                .filter(place -> allDimensions || place.dimension().equals(client.dimension))
                .filter(place -> place.name().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                .toList();
    }

    @Override
    protected void buildContent()
    {
        int w = Math.min(680, width - 32);
        int left = (width - w) / 2;
        addRenderableWidget(new ActionButton(width - 90, 14, 74, 27, Draw.localize("back"), this::onClose));
        searchBox = addTextField(left, 60, w / 2, Draw.localize("search"), query, 48);
        searchBox.setHint(Component.literal(Draw.localize("search")));
        // The responder only stores the text; tick notices the change and rebuilds.
        searchBox.setResponder(text -> query = text);
        addRenderableWidget(new ActionButton(left + w / 2 + 8, 60, w / 2 - 8, 28,
                () -> Draw.localize(allDimensions ? "all_dimensions" : "this_dimension"),
                () ->
                {
                    allDimensions = !allDimensions;
                    page = 0;
                    rebuildWidgets();
                }));

        int rowHeight = 38;
        // Rows that fit between the top controls and the bottom bar, at least one: height 480
        // gives (480 - 214) / 38 = 7.
        int visibleRows = Math.max(1, (height - 214) / rowHeight);
        List<Waypoint> all = filteredPlaces();
        // Pulls page back into range after the list shrinks or the paging buttons overshoot: 15
        // places at 7 rows give a last page of 14 / 7 = 2, and an empty list gives (0 - 1) / 7,
        // which truncates to 0.
        page = Math.clamp(page, 0, Math.max(0, (all.size() - 1) / visibleRows));
        for (int i = page * visibleRows; i < Math.min(all.size(), (page + 1) * visibleRows); i++)
        {
            Waypoint place = all.get(i);
            int y = 98 + (i - page * visibleRows) * rowHeight;
            ActionButton row = new ActionButton(left, y, w - 150, 32,
                    () -> place.name() + "  ·  "
                            + (!place.dimension().equals(client.dimension)
                            ? AtlasText.dimensionName(place.dimension())
                            : minecraft.player == null ? ""
                            : Draw.localize("distance_blocks",
                            Math.round(place.distance(minecraft.player.getX(), minecraft.player.getZ())))),
                    () ->
                    {
                        // Selecting clears any pending delete confirmation and rebuilds, because
                        // highlighted is only set when a row is built.
                        client.selectedWaypointId = place.id();
                        confirmDeleteId = null;
                        rebuildWidgets();
                    });
            row.highlighted = place.id().equals(client.selectedWaypointId);
            addRenderableWidget(row);
            addRenderableWidget(new ActionButton(left + w - 144, y, 70, 32, Draw.localize("edit"), () ->
                    minecraft.setScreen(new PlaceEditScreen(client, this, place, place.x(), place.y(), place.z()))));
            // Two-step delete: the first click marks this id and the label lambda then reads
            // confirm; a second click on the same row removes it. Selecting a row or pressing
            // delete on another place clears or moves the mark.
            addRenderableWidget(new ActionButton(left + w - 70, y, 70, 32,
                    () -> Draw.localize(place.id().equals(confirmDeleteId) ? "confirm" : "delete"),
                    () ->
                    {
                        if (place.id().equals(confirmDeleteId))
                        {
                            client.removeWaypoint(place.id());
                            confirmDeleteId = null;
                            rebuildWidgets();
                        }
                        else
                            confirmDeleteId = place.id();
                    }));
        }

        int bottomY = height - 107;
        addRenderableWidget(new ActionButton(left, bottomY, 30, 26, Draw.localize("previous_page"),
                () ->
                {
                    // No bounds check here; the clamp in the rebuild corrects it, so -1 becomes 0.
                    page--;
                    rebuildWidgets();
                }).setOverrideText("<"));
        addRenderableWidget(new ActionButton(left + 34, bottomY, 30, 26, Draw.localize("next_page"),
                () ->
                {
                    page++;
                    rebuildWidgets();
                }).setOverrideText(">"));
        addRenderableWidget(new ActionButton(left + 72, bottomY, Math.max(50, w - 180), 26,
                Draw.localize("new_place"), () ->
        {
            // Without a player or an atlas session the click does nothing; otherwise a new place
            // starts at the player's exact position.
            if (minecraft.player != null && client.atlasSession != null)
                minecraft.setScreen(new PlaceEditScreen(client, this, null, minecraft.player.getX(),
                        minecraft.player.getY(), minecraft.player.getZ()));
        }));
        addRenderableWidget(new ActionButton(left + w - 100, bottomY, 100, 26, Draw.localize("export"), client::exportWaypoints));
        filePathBox = addTextField(left, height - 72, w - 106, Draw.localize("file_path"),
                filePathBox == null ? "" : filePathBox.getValue(), 1024);
        filePathBox.setHint(Component.literal(Draw.localize("file_path")));
        addRenderableWidget(new ActionButton(left + w - 100, height - 72, 100, 28, Draw.localize("import"), () ->
        {
            try
            {
                // Double quotes are stripped so a pasted quoted path works; any exception,
                // including one from Path.of, ends as the invalid_path status.
                client.importWaypoints(Path.of(filePathBox.getValue().replace("\"", "")));
            }
            catch (Exception ignored)
            {
                client.setStatus("invalid_path");
            }
        }));
    }
    private String lastQuery = "";
    /**
     * A count of -1 never matches a real size, so the first tick always rebuilds.
     */
    private int lastCount = -1;

    @Override
    public void tick()
    {
        super.tick();
        // Only the query and the number of points are compared, so a change that keeps the count,
        // such as an edit, does not rebuild here.
        if (lastQuery.equals(query) && lastCount == client.points().size())
            return;
        // Rebuilding replaces searchBox, so focus is read first and given to the new box
        // afterwards, letting typing continue.
        boolean searchFocused = searchBox.isFocused();
        lastQuery = query;
        lastCount = client.points().size();
        page = 0;
        rebuildWidgets();
        if (searchFocused)
            setFocused(searchBox);
    }

    public void onFilesDrop(List<Path> files)
    {
        // Exactly one file is imported; zero or several only set the one_file status.
        if (files.size() == 1)
            client.importWaypoints(files.getFirst());
        else
            client.setStatus("one_file");
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        drawHeader(g, Draw.localize("places") + " · " + client.getWorldName());
        drawFieldFrame(g, searchBox);
        drawFieldFrame(g, filePathBox);
        if (filteredPlaces().isEmpty())
            WrappedText.drawWrappedText(g, Draw.localize("no_places"), 20, height / 2 - 20, width - 40, 36, Draw.warnColor);
        WrappedText.drawWrappedText(g, Draw.localize("import_hint"), 20, height - 42, width - 40, 18, Draw.labelColor);
        super.renderContent(g, mouseX, mouseY, partialTick);
        drawSubtitle(g);
        drawFade(g);
    }
}
