package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;

import java.util.function.Supplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_6382;
import net.minecraft.class_7919;

/**
 * Button whose label comes from a supplier, with an optional fixed label that overrides it for
 * drawing.
 */
public final class MapButton extends BaseWidget {
    private final Runnable onPress;
    private final Supplier<String> labelSupplier;
    private String customLabel;
    public boolean iconVisible;
    public boolean active;
    private float hoverProgress;

    public MapButton withIcon() {
        iconVisible = true;
        return this;
    }

    /**
     * Also rebuilds the tooltip from the current message, so the tooltip keeps following the
     * widget text.
     */
    public MapButton setLabel(String label) {
        customLabel = label;
        method_47400(class_7919.method_47407(method_25369()));
        return this;
    }

    public String getLabel() {
        // A fixed label wins. Otherwise the supplier is asked again on each call, so the text can
        // change over time.
        return customLabel == null ? labelSupplier.get() : customLabel;
    }

    public MapButton(int x, int y, int width, int height, String label, Runnable onPress) {
        this(x, y, width, height, () -> label, onPress);
    }

    public MapButton(int x, int y, int width, int height, Supplier<String> label, Runnable onPress) {
        super(x, y, width, height, class_2561.method_43470(label.get()));
        this.labelSupplier = label;
        this.onPress = onPress;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float partialTick) {
        // Eases the hover value 30% of the way toward 1 or 0 each frame, starting from 0. After
        // one hovered frame it is 0.3, which is already past the 0.1 threshold.
        hoverProgress += ((method_25367() ? 1.0F : 0.0F) - hoverProgress) * 0.3F;
        // Active takes priority over hover when picking the fill colour.
        int fill = active ? 0xFF374C43 : hoverProgress > 0.1 ? 0xFF314146 : 0xFF263236;
        DrawHelper.fillRoundedRect(context, method_46426(), method_46427(), field_22758, field_22759, fill);
        if (method_25370()) {
            context.method_73198(method_46426(), method_46427(), field_22758, field_22759, AtlasClient.instance.preferences.accentColor);
        }
        String label = labelSupplier.get();
        // The message is reset from the supplier every frame, even when a fixed label is what gets
        // drawn.
        method_25355(class_2561.method_43470(label));
        if (iconVisible) {
            DrawHelper.drawDot(context, method_46426() + 14, method_46427() + field_22759 / 2, AtlasClient.instance.preferences.accentColor);
        }
        // Text is inset 28px after the icon dot at 14px, or 8px without it. The width shrinks by
        // the matching margins on both sides.
        TextHelper.drawWrapped(context, customLabel == null ? label : customLabel, method_46426() + (iconVisible ? 28 : 8), method_46427() + 3, field_22758 - (iconVisible ? 34 : 16), field_22759 - 6, field_22763 ? (active ? AtlasClient.instance.preferences.accentColor : 0xFFE8ECE7) : 0xFF9CAEA9);
    }

    @Override
    public void method_25348(class_11909 event, boolean bl) {
        onPress.run();
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!field_22763) return false;
        // Key codes 257 and 32 both trigger the press, but only while the widget is active.
        if (input.comp_4795() == 257 || input.comp_4795() == 32) {
            onPress.run();
            return true;
        }
        return false;
    }

    @Override protected void method_47399(class_6382 narration) {
        method_37021(narration);
    }
}
