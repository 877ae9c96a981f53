/*
 * Labelled slider, 36 px tall, bound to an external value through a supplier and a consumer. On
 * each frame it reads the value to place the knob. Clicks, drags and the arrow keys compute a new
 * value, which applyValue snaps, clamps, writes back and reports as a preference change.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;

import org.lwjgl.glfw.GLFW;

public final class ValueSlider extends BaseWidget {
    private final String labelKey;
    private final double minValue;
    private final double maxValue;
    private final double step;
    private final DoubleSupplier valueSupplier;
    private final DoubleConsumer valueConsumer;
    private String displayText;
    /**
     * NaN compares unequal to any real value, so the first frame always builds displayText.
     */
    private double lastValue = Double.NaN;

    public ValueSlider(int x, int y, int width, String labelKey, double min, double max, double step, DoubleSupplier supplier, DoubleConsumer consumer) {
        super(x, y, width, 36, Component.literal(labelKey));
        this.labelKey = labelKey;
        minValue = min;
        maxValue = max;
        this.step = step;
        valueSupplier = supplier;
        valueConsumer = consumer;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float tickDelta) {
        double value = valueSupplier.getAsDouble();
        double fraction = (value - minValue) / (maxValue - minValue);
        if (Double.compare(value, lastValue) != 0) {
            lastValue = value;
            displayText = DrawHelper.text("label_value", labelKey,
                    step >= 1.0 ? String.valueOf((int) value) : String.format(Locale.ROOT, "%.2f", value));
            setMessage(Component.literal(displayText));
        }
        TextHelper.drawWrapped(context, displayText, getX(), getY(), width, 18, 0xFFE8ECE7);
        DrawHelper.fillRoundedRect(context, getX(), getY() + 22, width, 4, 0xFF374449);
        // The track leaves 4 px at each end. With width 100 and fraction 0.5, the knob sits at
        // getX() + 46 + 4 = getX() + 50.
        int knobX = getX() + (int) (fraction * (width - 8)) + 4;
        context.fill(getX(), getY() + 22, knobX, getY() + 26, AtlasClient.instance.preferences.accent);
        DrawHelper.fillCircle(context, knobX, getY() + 24, isHoveredOrFocused() ? 5 : 4, 0xFFE8ECE7);
    }

    private void applyValue(double value) {
        // Snaps to the nearest multiple of step, then clamps. Example: step 0.25 and value 0.6
        // give round(2.4) * 0.25 = 0.5.
        value = Math.round(value / step) * step;
        valueConsumer.accept(Math.clamp(value, minValue, maxValue));
        AtlasClient.instance.onPreferencesChanged();
    }

    private void setFromMouseX(double mouseX) {
        // Inverse of the knob mapping in extractWidgetRenderState; positions outside the track pin
        // to the ends.
        double fraction = Math.clamp((mouseX - getX() - 4.0) / (width - 8), 0.0, 1.0);
        applyValue(minValue + fraction * (maxValue - minValue));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFromMouseX(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        setFromMouseX(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Steps from the current value; clamping in applyValue stops it at minValue and maxValue.
        if (input.key() == GLFW.GLFW_KEY_LEFT) {
            applyValue(valueSupplier.getAsDouble() - step);
            return true;
        }
        if (input.key() == GLFW.GLFW_KEY_RIGHT) {
            applyValue(valueSupplier.getAsDouble() + step);
            return true;
        }
        return false;
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
