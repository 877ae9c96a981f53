/*
 * Rounded button whose text comes from a supplier, or from a fixed label once setLabel is used,
 * with an optional accent dot and a highlighted state. Mouse clicks, and Enter or Space while
 * active, run the same callback.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;

import java.util.function.Supplier;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.components.Tooltip;

import org.lwjgl.glfw.GLFW;

public final class MapButton extends BaseWidget {
    private final Runnable onPress;
    private final Supplier<String> labelSupplier;
    private String customLabel;
    public boolean iconVisible;
    public boolean highlighted;
    /**
     * Eases 30% of the way toward 1 while hovered or focused, and toward 0 otherwise, on each
     * frame. The hover colour shows from the first hovered frame (0.3). It lasts about seven
     * frames after leaving, since 0.7^7 is about 0.08.
     */
    private float hoverProgress;

    public MapButton withIcon() {
        iconVisible = true;
        return this;
    }

    /**
     * Overrides the drawn text; the supplier is still read each frame for the message.
     */
    public MapButton setLabel(String label) {
        customLabel = label;
        setTooltip(Tooltip.create(getMessage()));
        return this;
    }

    public String getLabel() {
        return customLabel == null ? labelSupplier.get() : customLabel;
    }

    public MapButton(int x, int y, int width, int height, String label, Runnable onPress) {
        // Wraps a fixed string as a constant supplier.
        this(x, y, width, height, () -> label, onPress);
    }

    public MapButton(int x, int y, int width, int height, Supplier<String> label, Runnable onPress) {
        super(x, y, width, height, Component.literal(label.get()));
        this.labelSupplier = label;
        this.onPress = onPress;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float partialTick) {
        hoverProgress += ((isHoveredOrFocused() ? 1.0F : 0.0F) - hoverProgress) * 0.3F;
        // Highlighted takes priority over hover when picking the fill colour.
        int fill = highlighted ? 0xFF374C43 : hoverProgress > 0.1 ? 0xFF314146 : 0xFF263236;
        DrawHelper.fillRoundedRect(context, getX(), getY(), width, height, fill);
        if (isFocused()) {
            context.outline(getX(), getY(), width, height, AtlasClient.instance.preferences.accent);
        }
        String label = labelSupplier.get();
        // Keeps the message, which narration reads, in step with the supplier.
        setMessage(Component.literal(label));
        if (iconVisible) {
            DrawHelper.drawDot(context, getX() + 14, getY() + height / 2, AtlasClient.instance.preferences.accent);
        }
        // The icon takes 28 px of left padding instead of 8. Inactive buttons draw grey text, and
        // highlighted ones draw in the accent colour.
        TextHelper.drawWrapped(context, customLabel == null ? label : customLabel, getX() + (iconVisible ? 28 : 8), getY() + 3, width - (iconVisible ? 34 : 16), height - 6, active ? (highlighted ? AtlasClient.instance.preferences.accent : 0xFFE8ECE7) : 0xFF9CAEA9);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress.run();
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (!active) return false;
        // Enter and Space both trigger the press, but only while the widget is active.
        if (input.key() == GLFW.GLFW_KEY_ENTER || input.key() == GLFW.GLFW_KEY_SPACE) {
            onPress.run();
            return true;
        }
        return false;
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
