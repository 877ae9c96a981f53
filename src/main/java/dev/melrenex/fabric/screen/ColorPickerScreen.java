/*
 * Edits one colour setting through a hex field, three channel sliders and preset buttons, with a
 * swatch and a scaled minimap preview. Sliders and presets go through setColor, which writes the
 * setting, notifies the client and rewrites the hex field. The field's responder writes the
 * setting directly. The updatingHex flag keeps setColor's own setValue from being handled again by
 * the responder.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.MinimapSettings;
import dev.melrenex.fabric.AtlasClient;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class ColorPickerScreen extends AtlasScreen {
    private final MinimapSettings.Setting setting;
    private EditBox hexField;
    private boolean updatingHex;

    public ColorPickerScreen(AtlasClient client, Screen parent, MinimapSettings.Setting setting) {
        super(client, parent, setting.key());
        this.setting = setting;
    }

    private int color() {
        // The setting is read as a double and truncated to an int RGB value.
        return (int) setting.get().applyAsDouble(atlasClient.preferences);
    }

    private void setColor(int color) {
        setting.apply(atlasClient.preferences, color);
        atlasClient.onPreferencesChanged();
        // While the flag is set, the responder ignores this change. The text colour is reset
        // because a formatted value is always valid.
        updatingHex = true;
        hexField.setTextColor(0xFFE8ECE7);
        hexField.setValue(String.format(Locale.ROOT, "%06X", color));
        updatingHex = false;
    }

    @Override
    protected void initLayout() {
        int left = width / 2 - 210;
        addRenderableWidget(new MapButton(width - 100, 14, 84, 27, DrawHelper.text("back"), this::onClose));
        // The maximum length is 7 so a leading '#' fits before the six hex digits.
        hexField = addTextField(left, 94, 220, DrawHelper.text("hex_hint"), String.format(Locale.ROOT, "%06X", color()), 7);
        hexField.setResponder(value -> {
            if (updatingHex) return;
            // For example, "#93BED1" becomes "93BED1", which matches and is stored as 0x93BED1.
            // Any non-matching text only tints the field and leaves the setting unchanged.
            String hex = value.startsWith("#") ? value.substring(1) : value;
            boolean valid = hex.matches("[0-9a-fA-F]{6}");
            hexField.setTextColor(valid ? 0xFFE8ECE7 : 0xFFE7B18C);
            if (!valid) return;
            setting.apply(atlasClient.preferences, Integer.parseInt(hex, 16));
            atlasClient.onPreferencesChanged();
        });
        String[] names = {"red", "green", "blue"};
        for (int index = 0; index < 3; index++) {
            // The shift is 16, 8 or 0 for red, green or blue.
            int shift = (2 - index) * 8;
            // The setter clears that channel's byte and ORs in the new value. For example, green
            // 0x40 on 0xB7D8AC gives 0xB700AC | 0x4000, which is 0xB740AC.
            addRenderableWidget(new ValueSlider(left, 146 + index * 49, 220, DrawHelper.text(names[index]), 0.0, 255.0, 1.0,
                    () -> color() >> shift & 255,
                    value -> setColor(color() & ~(255 << shift) | (int) value << shift)));
        }
        int[] presets = {0xB7D8AC, 0xDCC18F, 0x93BED1, 0xCB9B93, 0xBAA7CF, 0xE8ECE7, 0x374449};
        for (int index = 0; index < presets.length; index++) {
            int preset = presets[index];
            addRenderableWidget(new MapButton(left + index * 60, 315, 55, 28, String.format(Locale.ROOT, "%06X", preset), () -> setColor(preset)));
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        drawHeader(graphics, DrawHelper.text(setting.key()));
        drawFieldFrame(graphics, hexField);
        TextHelper.drawWrapped(graphics, DrawHelper.text("hex_hint"), width / 2 - 210, 64, 420, 26, 0xFF9CAEA9);
        // The stored colour has no alpha, so full opacity is ORed in for the swatch.
        graphics.fill(width / 2 + 36, 94, width / 2 + 210, 126, 0xFF000000 | color());
        // The map preview is rendered for a 320x290 area and shrunk to 0.54 beside the controls.
        MatrixUtil.pushScaled(graphics, width / 2 + 35, 140, 0.54);
        atlasClient.hudRenderer.renderMap(graphics, 320, 290);
        MatrixUtil.pop(graphics);
        super.renderContent(graphics, mouseX, mouseY, delta);
        drawFadeOverlay(graphics);
    }
}
