package dev.melrenex.fabric.screen;

import dev.melrenex.core.MinimapSettings;
import dev.melrenex.fabric.AtlasClient;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings screen with a section list on the left, the selected section's options in a scrolling
 * panel, and a live preview on the right. Widgets are rebuilt on every re-init, so changing
 * section or preset calls method_41843 rather than editing widgets in place.
 */
public final class SettingsScreen extends AtlasScreen {
    private final String[] sectionNames = {
            "appearance", "position", "indicators", "information", "map", "places", "performance", "storage"
    };

    /**
     * Maps each scrollable widget to its unscrolled y, so scrolling can recompute positions from a
     * fixed base each frame instead of drifting.
     */
    private final Map<net.minecraft.class_339, Integer> widgetOffsets = new LinkedHashMap<>();
    private int selectedSection;
    private int cursorY;
    private int panelX;
    private int panelWidth;
    private int contentHeight;
    private double scrollOffset;
    private double scrollTarget;
    private long lastFrameNanos;
    private boolean capturingKey;
    private boolean resetArmed;
    private net.minecraft.class_342 profileField;

    public SettingsScreen(AtlasClient client, net.minecraft.class_437 parent) {
        super(client, parent, "settings");
    }

    @Override
    protected void initLayout() {
        // Nav width fits the widest translated section name plus 16 px padding, clamped to
        // 120..156; 120 is also the fallback if there were no names.
        int navWidth = Math.clamp(Arrays.stream(sectionNames).map(DrawHelper::text).mapToInt(name -> (int) Math.ceil(this.field_22793.method_1727(name) * TextHelper.textScale(name)) + 16).max().orElse(120), 120, 156);
        widgetOffsets.clear();
        // Cleared so the frame-drawing check in renderContent never matches a field from a
        // previous section.
        profileField = null;
        panelX = 24 + navWidth + 8;
        // Leaves 210 px on the right for the preview column, which starts at width - 194.
        panelWidth = this.field_22789 - panelX - 210;
        // Content starts at y 101; contentHeight and the scrollbar track are measured from this
        // same origin.
        cursorY = 101;
        for (int index = 0; index < sectionNames.length; index++) {
            final int sectionIndex = index;
            var button = new MapButton(16,68 + index * 33,navWidth,28,
                    DrawHelper.text(sectionNames[index]),() -> {
                selectedSection = sectionIndex;
                // A new section starts at the top; the old offset could exceed the new section's
                // maxScroll.
                scrollOffset = 0;
                scrollTarget = 0;
                resetArmed = false;
                this.method_41843();
            });
            button.active = index == selectedSection;
            this.method_37063(button);
        }
        this.method_37063(new MapButton(this.field_22789 - 100,14,84,27,DrawHelper.text("back"),this::method_25419));
        // Two-step reset: the first click only arms, the second replaces all preferences with
        // defaults. Switching section disarms it.
        this.method_37063(new MapButton(16, this.field_22790 - 42, navWidth, 26, () -> DrawHelper.text(resetArmed ? "confirm_reset_short" : "restore"), () -> {
            if (resetArmed) {
                // Replaces the object rather than mutating it, so widget lambdas capturing the old
                // instance are dropped by the following re-init.
                atlasClient.preferences = new dev.melrenex.core.MinimapSettings();
                atlasClient.markActivity();
                resetArmed = false;
                this.method_41843();
            } else resetArmed = true;
        }));
        method_37063(new MapButton(this.field_22789 - 194, this.field_22790 - 73, 178, 28, DrawHelper.text("arrange"), () -> {
            this.field_22787.method_1507(new ArrangeScreen(atlasClient, this));
        }));

        var preferences = atlasClient.preferences;
        switch (selectedSection) {
            case 0 -> {
                addOption("enabled");
                int halfWidth = (panelWidth - 6) / 2;
                for (int index = 0; index < 2; index++) {
                    boolean round = index == 1;
                    var shape = new MapButton(panelX + index * (halfWidth + 6), cursorY, halfWidth, 30,DrawHelper.text(round ? "round" : "square"),() -> {
                        preferences.round = round;
                        atlasClient.markActivity();
                        this.method_41843();
                    });
                    shape.active = preferences.round == round;
                    addWidget(shape);
                }
                cursorY += 42;
                addOptions("size","hudScale","opacity","borderWidth","borderColor","borderOpacity","shadow","accent","animations");
            }
            case 1 -> {
                addHintedButton(() -> DrawHelper.text("label_state",DrawHelper.text("position"),DrawHelper.text(preferences.customPosition ? "custom" : "corner_" + preferences.corner)),() -> {
                    // Cycles corners 0..3 and leaves custom positioning, since choosing a corner
                    // overrides a dragged position.
                    preferences.corner = (preferences.corner + 1) % 4; preferences.customPosition = false; atlasClient.markActivity();
                },"position_hint");
                addOptions("margin","customPosition","positionX","positionY");
            }
            case 2 -> addOptions("playerVisible","playerScale","playerColor","compass","compassScale","compassColor","northUp","zoom");
            case 3 -> addOptions("coordinates","altitude","biome","selectedDistance","infoAbove","infoScale","infoColor","infoBackground");
            case 4 -> {
                addOptions("grid","mapZoom");
                // Only sets the flag; the next key press is consumed by method_25404.
                addHintedButton(() -> DrawHelper.text("label_value", DrawHelper.text("map_key"), capturingKey ? DrawHelper.text("press_key") : atlasClient.mapKey.method_16007().getString()),() -> capturingKey = true,"controls_hint");
            }
            case 5 -> {
                addOptions("waypoints","markerScale");
                addHintedButton(() -> DrawHelper.text("manage_places"),() -> this.field_22787.method_1507(new PlacesScreen(atlasClient,this)),"places_hint");
            }
            case 6 -> addOptions("samples","updateFps","cacheTiles");
            case 7 -> {
                addHintedButton(() -> DrawHelper.text("mod_page"),() -> net.minecraft.class_407.method_61033(this, java.net.URI.create("https://mods.example/minimap")),"mod_page_hint");
                addHintedButton(() -> DrawHelper.text("save_now"),() -> {if(atlasClient.atlas != null) atlasClient.atlas.flush(); atlasClient.savePreferences(); atlasClient.setStatus("queued");},"save_hint");
                addHintedButton(() -> DrawHelper.text("export"),atlasClient::exportWaypoints,"export_hint");
                // Built directly rather than through addOption because it is a text field, not a
                // setting; cursorY is advanced by hand below.
                profileField = new net.minecraft.class_342(this.field_22793, panelX + 8, cursorY + 7, panelWidth - 16, 18, net.minecraft.class_2561.method_43470(DrawHelper.text("profile")));
                profileField.method_1858(false); profileField.method_1868(0xFFE8ECE7); profileField.method_71503(false); profileField.method_1880(48); profileField.method_1852(atlasClient.profile);
                addWidget(profileField); cursorY += 40;
                // Reads the field at click time, so unsaved edits in the box are what gets
                // switched to.
                addHintedButton(() -> DrawHelper.text("switch_profile"),() -> atlasClient.switchProfile(profileField.method_1882()),"profile_hint");
                addHintedButton(() -> DrawHelper.text("open_folder"),() -> {this.field_22787.field_1774.method_1455(atlasClient.atlasDir.toAbsolutePath().toString()); atlasClient.setStatus("folder_copied",atlasClient.atlasDir.toAbsolutePath().toString());},"folder_hint");
            }
        }
        // Height of everything added below y 101, used for maxScroll and the thumb size.
        contentHeight = cursorY - 101;
        // Re-clamps after a rebuild, e.g. on resize or when the section's content got shorter.
        scrollTarget = Math.clamp(scrollTarget, 0, maxScroll());
    }

    /**
     * The visible area is height - 165; e.g. height 400 and content 300 gives 65 px of scroll.
     */
    private double maxScroll() { return Math.max(0, contentHeight - (this.field_22790 - 165)); }

    private void addWidget(net.minecraft.class_339 widget) {
        // Stores the layout-time y before any scroll is applied.
        widgetOffsets.put(widget, widget.method_46427());
        this.method_25429(widget);
    }

    private void addHintedButton(java.util.function.Supplier<String> label, Runnable action, String hint) {
        var button = new MapButton(panelX, cursorY, panelWidth, 32, label, action);
        button.method_47400(net.minecraft.class_7919.method_47407(net.minecraft.class_2561.method_43470(DrawHelper.text(hint))));
        addWidget(button); cursorY += 42;
    }

    private void addOptions(String... names) { for (String name : names) addOption(name); }

    private void addOption(String name) {
        var setting = MinimapSettings.byName(name);
        var preferences = atlasClient.preferences;
        net.minecraft.class_339 widget;
        switch (setting.kind()) {
            case TOGGLE -> {
                widget = new ToggleWidget(panelX, cursorY, panelWidth, DrawHelper.text(name), () -> setting.get().applyAsDouble(preferences) != 0, value -> setting.apply(preferences, value ? 1 : 0));
                cursorY += 42;
            }
            case NUMBER -> {
                // Moving either position slider switches to custom positioning so the new value
                // takes effect.
                widget = new ValueSlider(panelX, cursorY, panelWidth, DrawHelper.text(name), setting.min(), setting.max(), setting.step(), () -> setting.get().applyAsDouble(preferences), value -> {setting.apply(preferences, value); if (name.equals("positionX") || name.equals("positionY")) preferences.customPosition = true;});
                cursorY += 49;
            }
            case COLOR -> {
                // Shows the colour as six hex digits; the cast keeps only the low 24 bits in the
                // output, so alpha is never shown.
                widget = new MapButton(panelX, cursorY, panelWidth, 32, () -> DrawHelper.text("label_value", DrawHelper.text(name), "#" + String.format(java.util.Locale.ROOT,"%06X",(int) setting.get().applyAsDouble(preferences))),() -> this.field_22787.method_1507(new ColorPickerScreen(atlasClient,this,setting)));
                cursorY += 42;
            }
            default -> throw new IllegalStateException("Unknown preference kind");
        }
        widget.method_47400(net.minecraft.class_7919.method_47407(net.minecraft.class_2561.method_43470(DrawHelper.text(name + "_hint"))));
        addWidget(widget);
    }

    @Override
    protected void renderContent(net.minecraft.class_332 context,int mouseX,int mouseY,float delta) {
        drawHeader(context, DrawHelper.text("settings"));
        DrawHelper.drawPanelWithShadow(context,panelX - 8,64,panelWidth + 16,this.field_22790 - 118);
        TextHelper.drawWrapped(context,DrawHelper.text(sectionNames[selectedSection]),panelX,72,panelWidth,20,atlasClient.preferences.accent);
        TextHelper.drawWrapped(context,DrawHelper.text("autosaved"),panelX,this.field_22790 - 48,panelWidth,24,0xFF9CAEA9);

        long now = System.nanoTime();
        // Frame time is capped at 0.1 s so a long pause or the first frame (lastFrameNanos 0) does
        // not jump.
        double dt = Math.min(0.1, (now - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = now;
        // Exponential easing toward the target, frame-rate independent; with animations off it
        // snaps in one frame.
        scrollOffset += (scrollTarget - scrollOffset) * (atlasClient.preferences.animations ? 1 - Math.exp(-dt * 18) : 1);
        for (var entry : widgetOffsets.entrySet()) {
            var widget = entry.getKey();
            // Re-derived from the stored base y each frame, so rounding never accumulates.
            widget.method_46419(entry.getValue() - (int) Math.round(scrollOffset));
            // Hides widgets that would overlap the header (above 98) or the footer (bottom within
            // 58 of the edge).
            widget.field_22764 = widget.method_46427() >= 98 && widget.method_55443() <= this.field_22790 - 58;
            if (widget == profileField && widget.field_22764) drawFieldFrame(context,profileField);
            widget.method_25394(context,mouseX,mouseY,delta);
        }
        if (maxScroll() > 0) {
            // Thumb is proportional to visible/content, minimum 16 px; e.g. track 237, content 474
            // gives about 118. contentHeight is positive here since maxScroll > 0.
            int trackHeight = this.field_22790 - 163, thumbHeight = Math.max(16, trackHeight * trackHeight / contentHeight);
            int thumbTop = 101 + (int) (scrollOffset / maxScroll() * (trackHeight - thumbHeight));
            context.method_25294(panelX + panelWidth + 7, 101, panelX + panelWidth + 9, 101 + trackHeight, DrawHelper.COLOR_TRACK);
            context.method_25294(panelX + panelWidth + 7, thumbTop, panelX + panelWidth + 9, thumbTop + thumbHeight, atlasClient.preferences.accent);
        }
        int previewX = this.field_22789 - 194, previewWidth = 178, previewHeight = 134;
        TextHelper.drawWrapped(context,DrawHelper.text("preview"),previewX,70,previewWidth,24,atlasClient.preferences.accent);
        DrawHelper.drawPanelWithShadow(context,previewX,103,previewWidth,previewHeight);
        context.method_73198(previewX,103,previewWidth,previewHeight,DrawHelper.COLOR_TRACK);
        if (atlasClient.preferences.enabled) {
            int windowWidth = this.field_22787.method_22683().method_4486();
            int windowHeight = this.field_22787.method_22683().method_4502();
            // Fits the whole game window into the preview with a 4 px margin each side, preserving
            // aspect ratio.
            double scale = Math.min((previewWidth - 8.0) / windowWidth,(previewHeight - 8.0) / windowHeight);
            dev.melrenex.fabric.screen.MatrixUtil.pushScaled(context,previewX + (previewWidth - windowWidth * scale) / 2,103 + (previewHeight - windowHeight * scale) / 2,scale);
            atlasClient.hud.render(context,windowWidth, windowHeight);
            dev.melrenex.fabric.screen.MatrixUtil.pop(context);
        } else TextHelper.drawWrapped(context,DrawHelper.text("hidden"),previewX + 12,148,previewWidth - 24,48,0xFF9CAEA9);
        TextHelper.drawWrapped(context,DrawHelper.text("preview_size",DrawHelper.text(atlasClient.preferences.round ? "round" : "square"),atlasClient.preferences.size),previewX,245,previewWidth,24,DrawHelper.COLOR_ACCENT);
        TextHelper.drawWrapped(context,DrawHelper.text("live_hint"),previewX,271,previewWidth,20,0xFF9CAEA9);
        if (selectedSection == 6) {
            TextHelper.drawWrapped(context,DrawHelper.text("sample_time",String.format(java.util.Locale.ROOT,"%.2f", atlasClient.chunkTracker.lastSampleNanos / 1_000_000.0)),previewX,294,previewWidth,18,0xFF9CAEA9);
            TextHelper.drawWrapped(context,DrawHelper.text("label_state",DrawHelper.text("tiles"), atlasClient.atlas == null ? 0 : atlasClient.atlas.size()),previewX,314,previewWidth,18,0xFF9CAEA9);
        }
        super.renderContent(context,mouseX,mouseY,delta);
        drawFooter(context);
        drawFadeOverlay(context);
    }

    @Override
    protected boolean handleScaledScroll(double mouseX, double mouseY, double horizontal, double amount) {
        scrollTarget = Math.clamp(scrollTarget - amount * 40, 0, maxScroll());
        return true;
    }

    @Override
    public boolean method_25404(net.minecraft.class_11908 keyInput) {
        // While capturing, every key is consumed, including cancel keys, so escape does not also
        // close the screen.
        if (capturingKey) {
            // escape (256) and backspace (259) cancel the key capture
            if (keyInput.comp_4795() != 256 && keyInput.comp_4795() != 259) {
                atlasClient.mapKey.method_1422(net.minecraft.class_3675.class_307.field_1668.method_1447(keyInput.comp_4795()));
                // Rebuilds the key lookup after rebinding, then saves options so the binding
                // persists.
                net.minecraft.class_304.method_1426();
                this.field_22787.field_1690.method_1640();
            }
            capturingKey = false;
            return true;
        }
        // page down (267) and page up (266) scroll the panel
        if (keyInput.comp_4795() == 267) {scrollTarget = Math.min(maxScroll(), scrollTarget + 100); return true;}
        if (keyInput.comp_4795() == 266) {scrollTarget = Math.max(0, scrollTarget - 100); return true;}
        return super.method_25404(keyInput);
    }
}
