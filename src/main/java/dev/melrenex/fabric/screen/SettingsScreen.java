/*
 * Builds the settings screen. initLayout creates the section buttons, the fixed actions and the
 * current section's option widgets, stacking panel widgets down a running cursorY and recording
 * each one's unscrolled Y in widgetOffsets. renderContent eases scrollOffset toward scrollTarget,
 * moves and shows or hides those widgets each frame, and draws a scrollbar and a scaled live
 * preview of the HUD map. Wheel and page keys only move scrollTarget. The key-binding button sets
 * capturingKey, and keyPressed then takes the next key. selectedSection, scrollTarget and
 * resetArmed are fields that initLayout does not reset, so they carry over when the widgets are
 * rebuilt.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.MinimapSettings;
import dev.melrenex.fabric.AtlasClient;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/**
 * Settings screen with a section list on the left, the selected section's options in a scrolling
 * panel, and a live preview on the right. Widgets are rebuilt on every re-init, so changing
 * section or preset calls rebuildWidgets rather than editing widgets in place.
 */
public final class SettingsScreen extends AtlasScreen {
    private final String[] sectionNames = {
            "appearance", "position", "indicators", "information", "map", "places", "performance", "storage"
    };

    /**
     * Maps panel widgets, in layout order, to their Y before scrolling. renderContent rewrites
     * each widget's Y every frame, so this map is the only record of where each one belongs.
     */
    private final Map<net.minecraft.client.gui.components.AbstractWidget, Integer> widgetOffsets = new LinkedHashMap<>();
    private int selectedSection;
    /**
     * Holds the next free Y in the panel during layout. It starts at 101, just below the section
     * title.
     */
    private int cursorY;
    private int panelX;
    private int panelWidth;
    private int contentHeight;
    /**
     * Input moves only scrollTarget. scrollOffset trails it frame by frame, and it is the value
     * widgets are shifted by.
     */
    private double scrollOffset;
    private double scrollTarget;
    /**
     * Holds the previous frame's time. It is zero before the first frame, and the 0.1 s cap
     * absorbs that.
     */
    private long lastFrameNanos;
    private boolean capturingKey;
    private boolean resetArmed;
    private net.minecraft.client.gui.components.EditBox profileField;

    public SettingsScreen(AtlasClient client, net.minecraft.client.gui.screens.Screen parent) {
        super(client, parent, "settings");
    }

    @Override
    protected void initLayout() {
        // Takes the widest translated section name, scaled as TextHelper draws it, adds 16 pixels
        // and clamps to 120..156. The 120 fallback applies only to an empty name list.
        int navWidth = Math.clamp(Arrays.stream(sectionNames).map(DrawHelper::text).mapToInt(name -> (int) Math.ceil(this.font.width(name) * TextHelper.textScale(name)) + 16).max().orElse(120), 120, 156);
        // This map is private to the screen, so without this clear the widgets of the previous
        // layout would still be scrolled and drawn.
        widgetOffsets.clear();
        profileField = null;
        // At width 640 with navWidth 120, panelX is 152 and panelWidth is 278, leaving 210 pixels
        // for the preview column.
        panelX = 24 + navWidth + 8;
        panelWidth = this.width - panelX - 210;
        cursorY = 101;
        for (int index = 0; index < sectionNames.length; index++) {
            final int sectionIndex = index;
            var button = new MapButton(16,68 + index * 33,navWidth,28,
                    DrawHelper.text(sectionNames[index]),() -> {
                selectedSection = sectionIndex;
                // Both scroll values are zeroed so a new section opens at the top instead of
                // easing up from the old offset.
                scrollOffset = 0;
                scrollTarget = 0;
                resetArmed = false;
                this.rebuildWidgets();
            });
            button.highlighted = index == selectedSection;
            this.addRenderableWidget(button);
        }
        this.addRenderableWidget(new MapButton(this.width - 100,14,84,27,DrawHelper.text("back"),this::onClose));
        // The label supplier is read at draw time, so arming changes the text without a rebuild.
        // The first click only arms, the second replaces the preferences, and choosing a section
        // disarms.
        this.addRenderableWidget(new MapButton(16, this.height - 42, navWidth, 26, () -> DrawHelper.text(resetArmed ? "confirm_reset_short" : "restore"), () -> {
            if (resetArmed) {
                atlasClient.preferences = new MinimapSettings();
                atlasClient.onPreferencesChanged();
                resetArmed = false;
                // The rebuild is needed because option widgets captured the old preferences object
                // in their lambdas and would keep editing it.
                this.rebuildWidgets();
            } else resetArmed = true;
        }));
        addRenderableWidget(new MapButton(this.width - 194, this.height - 73, 178, 28, DrawHelper.text("arrange"), () -> {
            this.minecraft.setScreen(new ArrangeScreen(atlasClient, this));
        }));

        var preferences = atlasClient.preferences;
        switch (selectedSection) {
            case 0 -> {
                addOption("enabled");
                // Two buttons share a row with a 6-pixel gap. A panelWidth of 278 gives 136 each,
                // with the second starting at panelX + 142.
                int halfWidth = (panelWidth - 6) / 2;
                for (int index = 0; index < 2; index++) {
                    boolean round = index == 1;
                    var shape = new MapButton(panelX + index * (halfWidth + 6), cursorY, halfWidth, 30,DrawHelper.text(round ? "round" : "square"),() -> {
                        preferences.circular = round;
                        atlasClient.onPreferencesChanged();
                        this.rebuildWidgets();
                    });
                    shape.highlighted = preferences.circular == round;
                    addWidget(shape);
                }
                cursorY += 42;
                addOptions("size","hudScale","opacity","borderWidth","borderColor","borderOpacity","shadow","accent","animations");
            }
            case 1 -> {
                addHintedButton(() -> DrawHelper.text("label_state",DrawHelper.text("position"),DrawHelper.text(preferences.customPosition ? "custom" : "corner_" + preferences.corner)),() -> {
                    // Cycles the corner 0, 1, 2, 3, 0 and leaves custom placement, so each click
                    // lands on a corner.
                    preferences.corner = (preferences.corner + 1) % 4; preferences.customPosition = false; atlasClient.onPreferencesChanged();
                },"position_hint");
                addOptions("margin","customPosition","positionX","positionY");
            }
            case 2 -> addOptions("playerVisible","playerScale","playerColor","compass","compassScale","compassColor","northUp","zoom");
            case 3 -> addOptions("coordinates","altitude","biome","selectedDistance","infoAbove","infoScale","infoColor","infoBackground");
            case 4 -> {
                addOptions("grid","mapZoom");
                // Only sets the flag; the next key press is consumed by keyPressed.
                addHintedButton(() -> DrawHelper.text("label_value", DrawHelper.text("map_key"), capturingKey ? DrawHelper.text("press_key") : atlasClient.mapKey.getTranslatedKeyMessage().getString()),() -> capturingKey = true,"controls_hint");
            }
            case 5 -> {
                addOptions("waypoints","markerScale");
                addHintedButton(() -> DrawHelper.text("manage_places"),() -> this.minecraft.setScreen(new PlaceListScreen(atlasClient,this)),"places_hint");
            }
            case 6 -> addOptions("samples","updateFps","cacheTiles");
            case 7 -> {
                addHintedButton(() -> DrawHelper.text("mod_page"),() -> net.minecraft.client.gui.screens.ConfirmLinkScreen.confirmLinkNow(this, java.net.URI.create("https://mods.example/minimap")),"mod_page_hint");
                // Dirty session data is saved only when a session exists; the preferences are
                // saved either way.
                addHintedButton(() -> DrawHelper.text("save_now"),() -> {if(atlasClient.atlasSession != null) atlasClient.atlasSession.saveDirty(); atlasClient.savePreferences(); atlasClient.setStatus("queued");},"save_hint");
                addHintedButton(() -> DrawHelper.text("export"),atlasClient::exportWaypoints,"export_hint");
                // Sits 7 pixels into a 40-pixel slot and is registered through addWidget, so it
                // scrolls with the panel. renderContent spots it by identity to draw its frame.
                profileField = new net.minecraft.client.gui.components.EditBox(this.font, panelX + 8, cursorY + 7, panelWidth - 16, 18, net.minecraft.network.chat.Component.literal(DrawHelper.text("profile")));
                profileField.setBordered(false); profileField.setTextColor(0xFFE8ECE7); profileField.setTextShadow(false); profileField.setMaxLength(48); profileField.setValue(atlasClient.profile);
                addWidget(profileField); cursorY += 40;
                // The profile name is read from the field at click time, not when the layout was
                // built.
                addHintedButton(() -> DrawHelper.text("switch_profile"),() -> atlasClient.openProfile(profileField.getValue()),"profile_hint");
                addHintedButton(() -> DrawHelper.text("open_folder"),() -> {this.minecraft.keyboardHandler.setClipboard(atlasClient.baseDir.toAbsolutePath().toString()); atlasClient.setStatus("folder_copied",atlasClient.baseDir.toAbsolutePath().toString());},"folder_hint");
            }
        }
        contentHeight = cursorY - 101;
        // A scrollTarget carried over from a longer section is pulled back into the new range.
        scrollTarget = Math.clamp(scrollTarget, 0, maxScroll());
    }

    /**
     * Content taller than the visible band of height minus 165 scrolls by the excess. At height
     * 300 the band is 135, so 400 pixels of content can scroll 265.
     */
    private double maxScroll() { return Math.max(0, contentHeight - (this.height - 165)); }

    private void addWidget(net.minecraft.client.gui.components.AbstractWidget widget) {
        // The layout Y is recorded before anything moves the widget. The base addWidget makes it
        // take input, and the loop in renderContent draws it.
        widgetOffsets.put(widget, widget.getY());
        super.addWidget(widget);
    }

    private void addHintedButton(java.util.function.Supplier<String> label, Runnable action, String hint) {
        // A full-width 32-pixel button; the cursor advances 42, leaving a 10-pixel gap.
        var button = new MapButton(panelX, cursorY, panelWidth, 32, label, action);
        button.setTooltip(net.minecraft.client.gui.components.Tooltip.create(net.minecraft.network.chat.Component.literal(DrawHelper.text(hint))));
        addWidget(button); cursorY += 42;
    }

    private void addOptions(String... names) { for (String name : names) addOption(name); }

    private void addOption(String name) {
        // The descriptor picks the widget kind. Reads and writes go through its get and apply on
        // the preferences object captured here.
        var setting = MinimapSettings.find(name);
        var preferences = atlasClient.preferences;
        net.minecraft.client.gui.components.AbstractWidget widget;
        switch (setting.kind()) {
            case TOGGLE -> {
                // Any nonzero stored value counts as on, and toggling writes 1 or 0.
                widget = new ToggleWidget(panelX, cursorY, panelWidth, DrawHelper.text(name), () -> setting.get().applyAsDouble(preferences) != 0, value -> setting.apply(preferences, value ? 1 : 0));
                cursorY += 42;
            }
            case NUMBER -> {
                // Sliders take a 49-pixel slot. Moving positionX or positionY also turns on custom
                // placement, so the new value takes effect.
                widget = new ValueSlider(panelX, cursorY, panelWidth, DrawHelper.text(name), setting.min(), setting.max(), setting.step(), () -> setting.get().applyAsDouble(preferences), value -> {setting.apply(preferences, value); if (name.equals("positionX") || name.equals("positionY")) preferences.customPosition = true;});
                cursorY += 49;
            }
            case COLOR -> {
                // Shows the colour as six hex digits; the setting's getter masks off alpha, so the
                // cast keeps only the low 24 bits.
                widget = new MapButton(panelX, cursorY, panelWidth, 32, () -> DrawHelper.text("label_value", DrawHelper.text(name), "#" + String.format(java.util.Locale.ROOT,"%06X",(int) setting.get().applyAsDouble(preferences))),() -> this.minecraft.setScreen(new ColorScreen(atlasClient,this,setting)));
                cursorY += 42;
            }
            default -> throw new IllegalStateException("Unknown preference kind");
        }
        widget.setTooltip(net.minecraft.client.gui.components.Tooltip.create(net.minecraft.network.chat.Component.literal(DrawHelper.text(name + "_hint"))));
        addWidget(widget);
    }

    @Override
    protected void renderContent(net.minecraft.client.gui.GuiGraphicsExtractor context,int mouseX,int mouseY,float delta) {
        drawHeader(context, DrawHelper.text("settings"));
        DrawHelper.drawPanelWithShadow(context,panelX - 8,64,panelWidth + 16,this.height - 118);
        TextHelper.drawWrapped(context,DrawHelper.text(sectionNames[selectedSection]),panelX,72,panelWidth,20,atlasClient.preferences.accent);
        TextHelper.drawWrapped(context,DrawHelper.text("autosaved"),panelX,this.height - 48,panelWidth,24,0xFF9CAEA9);

        long now = System.nanoTime();
        // Frame time is capped at 0.1 s, so the first frame or a long stall closes at most 1 -
        // e^-1.8, about 83% of the gap.
        double dt = Math.min(0.1, (now - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = now;
        // Each frame closes 1 - e^(-18 dt) of the remaining distance, about 26% per frame at 60
        // frames per second. With animations off, the factor is 1 and the panel jumps straight to
        // the target.
        scrollOffset += (scrollTarget - scrollOffset) * (atlasClient.preferences.animations ? 1 - Math.exp(-dt * 18) : 1);
        for (var entry : widgetOffsets.entrySet()) {
            var widget = entry.getKey();
            widget.setY(entry.getValue() - (int) Math.round(scrollOffset));
            // A widget shows only when it lies fully inside the band from 98 to height minus 58,
            // so none is drawn cut off at the panel edges.
            widget.visible = widget.getY() >= 98 && widget.getBottom() <= this.height - 58;
            // The frame is drawn before the field so the field's text lands on top.
            if (widget == profileField && widget.visible) drawFieldFrame(context,profileField);
            widget.extractRenderState(context,mouseX,mouseY,delta);
        }
        // Runs only when content overflows, which also keeps the division by maxScroll off zero.
        if (maxScroll() > 0) {
            // Thumb length follows the visible share, with a minimum of 16. At height 300 with 400
            // pixels of content, the track is 137 and the thumb 137*137/400 = 46.
            int trackHeight = this.height - 163, thumbHeight = Math.max(16, trackHeight * trackHeight / contentHeight);
            int thumbTop = 101 + (int) (scrollOffset / maxScroll() * (trackHeight - thumbHeight));
            context.fill(panelX + panelWidth + 7, 101, panelX + panelWidth + 9, 101 + trackHeight, DrawHelper.COLOR_TRACK);
            context.fill(panelX + panelWidth + 7, thumbTop, panelX + panelWidth + 9, thumbTop + thumbHeight, atlasClient.preferences.accent);
        }
        int previewX = this.width - 194, previewWidth = 178, previewHeight = 134;
        TextHelper.drawWrapped(context,DrawHelper.text("preview"),previewX,70,previewWidth,24,atlasClient.preferences.accent);
        DrawHelper.drawPanelWithShadow(context,previewX,103,previewWidth,previewHeight);
        context.outline(previewX,103,previewWidth,previewHeight,DrawHelper.COLOR_TRACK);
        if (atlasClient.preferences.enabled) {
            int windowWidth = this.minecraft.getWindow().getGuiScaledWidth();
            int windowHeight = this.minecraft.getWindow().getGuiScaledHeight();
            // Fits the whole GUI-scaled window into the box with 4 pixels spare per side, keeping
            // its aspect. A 480x270 window gives min(170/480, 126/270) = 0.354, which lands 4
            // pixels from the left and is centred vertically.
            double scale = Math.min((previewWidth - 8.0) / windowWidth,(previewHeight - 8.0) / windowHeight);
            MatrixUtil.pushScaled(context,previewX + (previewWidth - windowWidth * scale) / 2,103 + (previewHeight - windowHeight * scale) / 2,scale);
            // renderMap gets the real window size, and the pose shrinks the result into the box.
            atlasClient.hudRenderer.renderMap(context,windowWidth, windowHeight);
            MatrixUtil.pop(context);
        } else TextHelper.drawWrapped(context,DrawHelper.text("hidden"),previewX + 12,148,previewWidth - 24,48,0xFF9CAEA9);
        TextHelper.drawWrapped(context,DrawHelper.text("preview_size",DrawHelper.text(atlasClient.preferences.circular ? "round" : "square"),atlasClient.preferences.size),previewX,245,previewWidth,24,DrawHelper.COLOR_ACCENT);
        TextHelper.drawWrapped(context,DrawHelper.text("live_hint"),previewX,271,previewWidth,20,0xFF9CAEA9);
        // Index 6 is the performance section. It also shows the last sample time in milliseconds
        // and the tile count, which is 0 without a session.
        if (selectedSection == 6) {
            TextHelper.drawWrapped(context,DrawHelper.text("sample_time",String.format(java.util.Locale.ROOT,"%.2f", atlasClient.chunkTracker.lastUpdateNanos / 1_000_000.0)),previewX,294,previewWidth,18,0xFF9CAEA9);
            TextHelper.drawWrapped(context,DrawHelper.text("label_state",DrawHelper.text("tiles"), atlasClient.atlasSession == null ? 0 : atlasClient.atlasSession.size()),previewX,314,previewWidth,18,0xFF9CAEA9);
        }
        // The fade overlay is drawn last, so it covers everything before it.
        super.renderContent(context,mouseX,mouseY,delta);
        drawFooter(context);
        drawFadeOverlay(context);
    }

    @Override
    protected boolean handleScaledScroll(double mouseX, double mouseY, double horizontal, double amount) {
        // Each wheel step moves 40 pixels. A positive amount (scrolling up) lowers the target,
        // which is clamped to 0..maxScroll.
        scrollTarget = Math.clamp(scrollTarget - amount * 40, 0, maxScroll());
        return true;
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent keyInput) {
        if (capturingKey) {
            // escape and backspace cancel the key capture
            if (keyInput.key() != GLFW.GLFW_KEY_ESCAPE && keyInput.key() != GLFW.GLFW_KEY_BACKSPACE) {
                // Any other key becomes the map key's binding.
                atlasClient.mapKey.setKey(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(keyInput.key()));
                // Rebuilds the key lookup so the new key works at once, then saves the options.
                net.minecraft.client.KeyMapping.resetMapping();
                this.minecraft.options.save();
            }
            // Capture ends after one key either way, and returning true stops escape from also
            // closing the screen.
            capturingKey = false;
            return true;
        }
        // page down and page up scroll the panel
        if (keyInput.key() == GLFW.GLFW_KEY_PAGE_DOWN) {scrollTarget = Math.min(maxScroll(), scrollTarget + 100); return true;}
        if (keyInput.key() == GLFW.GLFW_KEY_PAGE_UP) {scrollTarget = Math.max(0, scrollTarget - 100); return true;}
        return super.keyPressed(keyInput);
    }
}
