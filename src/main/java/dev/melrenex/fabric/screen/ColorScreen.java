/*
 * Lets the player edit one colour setting either by typing a hex code, by dragging red, green and
 * blue sliders, or by picking a preset swatch, and shows a live preview of the colour and of the
 * minimap. Each input writes straight into the shared preferences and notifies the client. The
 * sliders and the preview read the colour back from the setting on every frame. The hex box is
 * rewritten explicitly, through a guard flag that keeps its own responder from re-applying the
 * value.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.MinimapSettings;
import dev.melrenex.fabric.AtlasClient;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

public final class ColorScreen extends ScaledScreen {
    private final MinimapSettings.Setting setting;
    private EditBox hexField;
    /** Guards the hex-field responder while we rewrite its text from a slider, so typing-driven applies don't loop back. */
    private boolean updatingField;

    public ColorScreen(AtlasClient client, Screen parent, MinimapSettings.Setting setting) {
        super(client, parent, setting.key());
        this.setting = setting;
    }

    /**
     * The setting yields a double, which is truncated to an int holding the packed 0xRRGGBB
     * colour.
     */
    private int color() {
        return (int) setting.get().applyAsDouble(client.preferences);
    }

    /**
     * Writes the colour and notifies the client, then rewrites the hex box while the guard flag is
     * set so the responder returns early. It also resets the text colour in case a half-typed
     * invalid value had turned it to the warning tone.
     */
    private void applyColor(int rgb) {
        setting.apply(client.preferences, rgb);
        client.onPreferencesChanged();
        // Keep the hex box + sliders in sync no matter which one changed the value.
        updatingField = true;
        hexField.setTextColor(0xFFE8ECE7);
        hexField.setValue(String.format(Locale.ROOT, "%06X", rgb));
        updatingField = false;
    }

    @Override
    protected void buildContent() {
        int left = width / 2 - 210;

        addRenderableWidget(new ActionButton(width - 100, 14, 84, 27, Draw.localize("back"), this::onClose));

        hexField = addTextField(left, 94, 220, Draw.localize("hex_hint"), String.format(Locale.ROOT, "%06X", color()), 7);
        // A leading '#' is allowed, which is why the field's limit is 7 characters. Only exactly
        // six hex digits are applied. Anything else just turns the text the warning colour and
        // leaves the setting unchanged.
        hexField.setResponder(value -> {
            if (updatingField) {
                return;
            }
            String hex = value.startsWith("#") ? value.substring(1) : value;
            boolean valid = hex.matches("[0-9a-fA-F]{6}");
            hexField.setTextColor(valid ? 0xFFE8ECE7 : 0xFFE7B18C);
            if (valid) {
                setting.apply(client.preferences, Integer.parseInt(hex, 16));
                client.onPreferencesChanged();
            }
        });

        // RGB channel sliders: drag a channel to ramp the colour up or down, mirrored by the hex box + swatch.
        String[] channels = {"red", "green", "blue"};
        for (int channel = 0; channel < 3; channel++) {
            // Red, green and blue use shifts of 16, 8 and 0. Example: with colour 0x3A7FC2, moving
            // green to 0x10 gives (0x3A7FC2 & ~0xFF00) | 0x1000 = 0x3A10C2.
            int shift = (2 - channel) * 8;
            addRenderableWidget(new SliderWidget(left, 146 + channel * 49, 220, Draw.localize(channels[channel]), 0, 255, 1,
                    () -> (color() >> shift) & 0xFF,
                    value -> applyColor((color() & ~(0xFF << shift)) | ((int) value << shift))));
        }

        // Presets go through applyColor, so the hex box follows the click as well.
        int[] swatches = {0xB7D8AC, 0xDCC18F, 0x93BED1, 0xCB9B93, 0xBAA7CF, 0xE8ECE7, 0x374449};
        for (int index = 0; index < swatches.length; index++) {
            int swatch = swatches[index];
            addRenderableWidget(new ActionButton(left + index * 60, 315, 55, 28, String.format(Locale.ROOT, "%06X", swatch), () -> applyColor(swatch)));
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int x, int y, float deltaPartialTick) {
        drawHeader(graphics, Draw.localize(setting.key()));
        drawFieldFrame(graphics, hexField);
        WrappedText.drawWrappedText(graphics, Draw.localize("hex_hint"), width / 2 - 210, 64, 420, 26, 0xFF9CAEA9);
        // The stored colour carries no alpha, so 0xFF000000 is OR-ed in to draw the preview fully
        // opaque.
        graphics.fill(width / 2 + 36, 94, width / 2 + 210, 126, 0xFF000000 | color());

        // The minimap preview is drawn at 0.54 scale inside a push/pop pair so the transform does
        // not leak into the widgets drawn after it.
        GuiMatrix.pushTranslatedScale(graphics, width / 2 + 35, 140, 0.54);
        client.hudRenderer.renderMap(graphics, 320, 290);
        GuiMatrix.popTransform(graphics);

        super.renderContent(graphics, x, y, deltaPartialTick);
        drawFade(graphics);
    }
}
