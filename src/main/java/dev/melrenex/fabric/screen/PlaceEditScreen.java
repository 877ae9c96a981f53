/*
 * Form for creating a waypoint at a given position or editing an existing one; a null place means
 * a new waypoint, which sets the title and the default name, coordinates and colour. Icon and
 * visibility are kept in fields and the text fields carry their text across rebuilds. Saving
 * parses the fields into a Waypoint, hands it to the client and returns to the parent, or leaves
 * an error message that renderContent shows at the bottom.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.Waypoint;
import dev.melrenex.core.WaypointIo;
import dev.melrenex.fabric.AtlasClient;
import dev.melrenex.fabric.AtlasText;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlaceEditScreen extends ScaledScreen
{
    private final Waypoint place;
    private final double posX;
    private final double posY;
    private final double posZ;

    private EditBox nameBox;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    private EditBox colorBox;
    private Waypoint.WaypointIcon icon;
    private boolean visible;
    private Component message = Component.empty();
    private int left;
    private int top;
    private int panelWidth;

    public PlaceEditScreen(AtlasClient client, Screen parent, Waypoint place, double posX, double posY, double posZ)
    {
        super(client, parent, place == null ? "new_place" : "edit_place");
        this.place = place;
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.icon = place == null ? Waypoint.WaypointIcon.PIN : place.icon();
        this.visible = place == null || place.visible();
    }

    @Override
    protected void buildContent()
    {
        // On the first build every box is null and values come from the place or the position; on
        // any later build the text in each box is carried over, so typed input survives.
        String name = nameBox == null
                ? place == null
                ? Draw.localize("new_place")
                : place.name()
                : nameBox.getValue();
        // New places floor x and z to whole blocks while existing ones keep their doubles; Y is
        // always floored, matching the integer parse in save.
        String x = xBox == null ? place == null ? String.valueOf((int)Math.floor(posX)) : String.valueOf(posX) : xBox.getValue();
        String y = yBox == null ? String.valueOf((int)Math.floor(posY)) : yBox.getValue();
        String z = zBox == null ? place == null ? String.valueOf((int)Math.floor(posZ)) : String.valueOf(posZ) : zBox.getValue();
        // Only the low 24 bits are shown, as six uppercase hex digits, so any alpha byte is
        // dropped.
        String color = colorBox == null
                ? String.format("%06X", (place == null ? client.preferences.accent : place.color()) & 0xFFFFFF)
                : colorBox.getValue();

        // The panel is at most 390 wide with 16 pixels spare on each side, centred horizontally,
        // and its top never goes above y = 56.
        panelWidth = Math.min(390, width - 32);
        left = (width - panelWidth) / 2;
        top = Math.max(56, (height - 228) / 2);
        nameBox = addTextField(left + 16, top + 24, panelWidth - 32, Draw.localize("name"), name, 48);
        // Three equal columns with 16-pixel margins and two 8-pixel gaps, so 3·colW + 48 =
        // panelWidth; at 390 colW is 114 and the boxes start at left + 16, 138 and 260.
        int colW = (panelWidth - 48) / 3;
        xBox = addTextField(left + 16, top + 75, colW, Draw.localize("axis_x"), x, 12);
        yBox = addTextField(left + 24 + colW, top + 75, colW, Draw.localize("axis_y"), y, 6);
        zBox = addTextField(left + 32 + colW * 2, top + 75, colW, Draw.localize("axis_z"), z, 12);
        colorBox = addTextField(left + 16, top + 126, 90, Draw.localize("color"), color, 6);

        int[] presets = {0xB7D8AC, 0xDCC18F, 0x93BED1, 0xCB9B93, 0xBAA7CF};
        for (int i = 0; i < presets.length; i++)
        {
            int preset = presets[i];
            String hex = String.format(Locale.ROOT, "%06X", preset);
            // A swatch only writes its hex into the colour box; nothing is committed until save.
            ActionButton swatch = new ActionButton(left + 114 + i * 28, top + 126, 24, 28,
                    Draw.localize("label_value", Draw.localize("color"), "#" + hex),
                    () -> colorBox.setValue(hex));
            addRenderableWidget(swatch.setOverrideText("●"));
        }

        addRenderableWidget(new ActionButton(left + 16, top + 166, (panelWidth - 40) / 2, 26,
                () -> Draw.localize("label_state", Draw.localize("icon"),
                        Draw.localize("icon_" + icon.name().toLowerCase(Locale.ROOT))),
                () -> icon = Waypoint.WaypointIcon.values()[(icon.ordinal() + 1) % 4]));
        addRenderableWidget(new ActionButton(left + 24 + (panelWidth - 40) / 2, top + 166, (panelWidth - 40) / 2, 26,
                () -> Draw.localize(visible ? "visible" : "hidden"),
                () -> visible = !visible));
        addRenderableWidget(new ActionButton(left + 16, top + 202, (panelWidth - 40) / 2, 27, Draw.localize("cancel"),
                this::onClose));
        addRenderableWidget(new ActionButton(left + 24 + (panelWidth - 40) / 2, top + 202, (panelWidth - 40) / 2, 27,
                Draw.localize("save_place"), this::save));
        setInitialFocus(nameBox);
    }

    private void save()
    {
        // The limit only blocks new places; an edit passes regardless of the count.
        if (place == null && client.points().size() >= WaypointIo.maxWaypoints)
        {
            message = AtlasText.translatable("waypoint_limit", WaypointIo.maxWaypoints);
            return;
        }
        try
        {
            // Exactly six hex digits with no # prefix. NumberFormatException extends
            // IllegalArgumentException, so unparsable coordinates, a fractional Y such as 64.5 and
            // this check all land in the same catch.
            if (!colorBox.getValue().matches("[0-9a-fA-F]{6}"))
                throw new IllegalArgumentException();
            // An edit keeps the place's id and dimension; a new place gets a random UUID and the
            // client's current dimension.
            Waypoint updated = new Waypoint(place == null ? UUID.randomUUID() : place.id(), nameBox.getValue().trim(),
                    place == null ? client.dimension : place.dimension(), Double.parseDouble(xBox.getValue()),
                    Integer.parseInt(yBox.getValue()), Double.parseDouble(zBox.getValue()),
                    Integer.parseInt(colorBox.getValue(), 16), icon, visible);
            client.addWaypoint(updated);
            minecraft.setScreen(parent);
        }
        catch (IllegalArgumentException ignored)
        {
            message = AtlasText.translatable("invalid_place");
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
    {
        drawHeader(g, title.getString());
        // Panel, labels and field frames come before super.renderContent so the widgets paint over
        // them.
        Draw.drawPanel(g, left, top, panelWidth, 240);
        WrappedText.drawWrappedText(g, Draw.localize("name"), left + 16, top + 2, panelWidth - 32, 20, Draw.labelColor);
        Draw.drawText(g, Draw.localize("axis_x"), xBox.getX() - 8, top + 61, Draw.labelColor);
        Draw.drawText(g, Draw.localize("axis_y"), yBox.getX() - 8, top + 61, Draw.labelColor);
        Draw.drawText(g, Draw.localize("axis_z"), zBox.getX() - 8, top + 61, Draw.labelColor);
        WrappedText.drawWrappedText(g, Draw.localize("color_hex"), left + 16, top + 104, panelWidth - 32, 20, Draw.labelColor);
        for (EditBox field : List.of(nameBox, xBox, yBox, zBox, colorBox))
            drawFieldFrame(g, field);
        super.renderContent(g, mouseX, mouseY, partialTick);

        // Opaque copies of the presets, drawn after the widgets at each swatch's centre: left +
        // 114 + 12 + i·28 and top + 126 + 14.
        int[] colors = {0xFFB7D8AC, 0xFFDCC18F, 0xFF93BED1, 0xFFCB9B93, 0xFFBAA7CF};
        for (int i = 0; i < colors.length; i++)
            Draw.drawCircle(g, left + 126 + i * 28, top + 140, 5, colors[i]);
        if (!message.getString().isEmpty())
            WrappedText.drawWrappedText(g, message.getString(), 16, height - 36, width - 32, 28, 0xFFE8AF9A);
        drawFade(g);
    }
}
