package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_6382;

/**
 * Horizontal slider over a fixed range of min to max. The value is read from, and written to,
 * outside state.
 */
public final class ValueSlider extends BaseWidget {
    private final String labelKey;
    private final double minValue;
    private final double maxValue;
    private final double step;
    private final DoubleSupplier valueSupplier;
    private final DoubleConsumer valueConsumer;
    private String displayText;
    private double lastValue = Double.NaN;

    public ValueSlider(int x, int y, int width, String labelKey, double min, double max, double step, DoubleSupplier supplier, DoubleConsumer consumer) {
        super(x, y, width, 36, class_2561.method_43470(labelKey));
        this.labelKey = labelKey;
        minValue = min;
        maxValue = max;
        this.step = step;
        valueSupplier = supplier;
        valueConsumer = consumer;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float tickDelta) {
        double value = valueSupplier.getAsDouble();
        double fraction = (value - minValue) / (maxValue - minValue);
        // The label is only rebuilt when the value changes. lastValue starts as NaN, and
        // Double.compare treats NaN as different from any number, so the first frame always builds
        // it.
        if (Double.compare(value, lastValue) != 0) {
            lastValue = value;
            displayText = DrawHelper.text("label_value", labelKey,
                    step >= 1.0 ? String.valueOf((int) value) : String.format(Locale.ROOT, "%.2f", value));
            method_25355(class_2561.method_43470(displayText));
        }
        TextHelper.drawWrapped(context, displayText, method_46426(), method_46427(), field_22758, 18, 0xFFE8ECE7);
        DrawHelper.fillRoundedRect(context, method_46426(), method_46427() + 22, field_22758, 4, 0xFF374449);
        // The knob moves over the width minus 8, offset by 4, so it stays inside the track at both
        // ends.
        int knobX = method_46426() + (int) (fraction * (field_22758 - 8)) + 4;
        context.method_25294(method_46426(), method_46427() + 22, knobX, method_46427() + 26, AtlasClient.instance.preferences.accentColor);
        DrawHelper.fillCircle(context, knobX, method_46427() + 24, method_25367() ? 5 : 4, 0xFFE8ECE7);
    }

    private void applyValue(double value) {
        // Snaps to the step grid before clamping. The clamped result may therefore be off-grid
        // when the range ends are not step multiples.
        value = Math.round(value / step) * step;
        valueConsumer.accept(Math.clamp(value, minValue, maxValue));
        AtlasClient.instance.markActivity();
    }

    private void setFromMouseX(double mouseX) {
        // Uses the same 4px inset as drawing, so the cursor position and the knob position line
        // up.
        double fraction = Math.clamp((mouseX - method_46426() - 4.0) / (field_22758 - 8), 0.0, 1.0);
        applyValue(minValue + fraction * (maxValue - minValue));
    }

    @Override
    public void method_25348(class_11909 event, boolean bl) {
        setFromMouseX(event.comp_4798());
    }

    @Override
    protected void method_25349(class_11909 event, double deltaX, double deltaY) {
        setFromMouseX(event.comp_4798());
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 263) {
            // Arrow keys step from the current outside value, not from the last value drawn.
            applyValue(valueSupplier.getAsDouble() - step);
            return true;
        }
        if (input.comp_4795() == 262) {
            applyValue(valueSupplier.getAsDouble() + step);
            return true;
        }
        return false;
    }

    @Override protected void method_47399(class_6382 narration) {
        method_37021(narration);
    }
}
