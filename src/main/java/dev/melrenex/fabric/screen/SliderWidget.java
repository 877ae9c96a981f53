/*
 * A horizontal slider bound to a value through a supplier and a consumer, so it holds no value of
 * its own. The value is read on every render and on each arrow-key step. Clicks, drags and arrow
 * keys all pass through applyValue, which snaps to the step, clamps to [min, max], writes through
 * the consumer and notifies the client. Knob placement and mouse mapping share the same 4-unit
 * margin at each end of the track.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A flat slider. Clear value readout on the label row, then a slim rounded track with a circular knob. */
public final class SliderWidget extends TooltipWidget {
    private final String label;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleSupplier valueSupplier;
    private final DoubleConsumer valueConsumer;
    private String displayText;
    /**
     * NaN compares unequal to any real value, so the first render always builds the readout.
     */
    private double lastValue = Double.NaN;

    public SliderWidget(int x, int y, int width, String label, double min, double max, double step,
                        DoubleSupplier valueSupplier, DoubleConsumer valueConsumer) {
        super(x, y, width, 36, Component.literal(label));
        this.label = label;
        this.min = min;
        this.max = max;
        this.step = step;
        this.valueSupplier = valueSupplier;
        this.valueConsumer = valueConsumer;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int x, int y, float deltaPartialTick) {
        double value = valueSupplier.getAsDouble();
        double normalized = (value - min) / (max - min);
        // The label text is rebuilt only when the value changes, which keeps string formatting out
        // of most frames.
        if (Double.compare(value, lastValue) != 0) {
            lastValue = value;
            // A step of 1 or more shows a whole number; finer steps show two decimals, for example
            // 0.75.
            String readout = step >= 1.0 ? "" + (int) value : String.format(Locale.ROOT, "%.2f", value);
            displayText = Draw.localize("label_value", label, readout);
            setMessage(Component.literal(displayText));
        }

        WrappedText.drawWrappedText(graphics, displayText, getX(), getY(), width, 18, 0xFFE8ECE7);
        Draw.drawRoundedRect(graphics, getX(), getY() + 22, width, 4, 0xFF374449);
        // The knob travels over width - 8, offset by 4. Example: width 220, range 0 to 255, value
        // 128 gives normalized ≈ 0.502, so (int)(0.502 × 212) = 106 and the knob is at x + 110.
        int handleX = getX() + (int) (normalized * (width - 8)) + 4;
        graphics.fill(getX(), getY() + 22, handleX, getY() + 26, AtlasClient.instance.preferences.accent);
        Draw.drawCircle(graphics, handleX, getY() + 24, isHoveredOrFocused() ? 5 : 4, 0xFFE8ECE7);
    }

    private void applyValue(double value) {
        // The value is snapped to the nearest multiple of the step, then clamped. Example: with
        // step 1, 127.6 becomes 128; with a range of 0 to 255, 260 becomes 255.
        value = Math.clamp(Math.round(value / step) * step, min, max);
        valueConsumer.accept(value);
        AtlasClient.instance.onPreferencesChanged();
    }

    private void setFromMouse(double mouseX) {
        double usableWidth = width - 8;
        // This is the inverse of the knob placement. Clicks left of the track's 4-unit margin map
        // to min, and clicks past the end map to max.
        double relative = Math.clamp((mouseX - getX() - 4.0) / usableWidth, 0.0, 1.0);
        applyValue(min + relative * (max - min));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        setFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The arrow keys move one step from the current value. applyValue clamps the result, so
        // pressing at a bound leaves the value there.
        if (event.key() == GLFW.GLFW_KEY_LEFT) {
            applyValue(valueSupplier.getAsDouble() - step);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_RIGHT) {
            applyValue(valueSupplier.getAsDouble() + step);
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
