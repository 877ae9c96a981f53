/*
 * A button whose label comes from a supplier that is re-read on every frame. A fixed override text
 * can replace that label, and the button can also show a compass icon and use a highlighted style.
 * Rendering eases a hover value and chooses the background colour from it. Mouse clicks and Enter
 * or Space run the same callback.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasClient;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class ActionButton extends TooltipWidget {
    private final Runnable onPress;
    private final Supplier<String> messageSupplier;
    /**
     * When non-null, this replaces the supplier's text both in drawing and in currentText.
     */
    private String overrideText;
    private float hoverProgress;
    public boolean highlighted;
    public boolean showIcon;

    public ActionButton withIcon() {
        showIcon = true;
        return this;
    }

    public ActionButton setOverrideText(String text) {
        overrideText = text;
        // getMessage holds the supplier text last copied in by the constructor or by rendering, so
        // the tooltip does not show the override.
        setTooltip(Tooltip.create(getMessage()));
        return this;
    }

    public String currentText() {
        return overrideText == null ? messageSupplier.get() : overrideText;
    }

    public ActionButton(int x, int y, int width, int height, String message, Runnable onPress) {
        this(x, y, width, height, () -> message, onPress);
    }

    public ActionButton(int x, int y, int width, int height, Supplier<String> message,
                        Runnable onPress) {
        super(x, y, width, height, Component.literal(message.get()));
        messageSupplier = message;
        this.onPress = onPress;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics,
                                            int mouseX, int mouseY, float partialTick) {
        // Easing moves 30% of the remaining gap each frame, so from 0 it reaches 0.3 after one
        // hovered frame. That is already above the 0.1 hover-colour threshold.
        hoverProgress += ((isHoveredOrFocused() ? 1.0f : 0.0f) - hoverProgress) * 0.3f;
        Draw.drawRoundedRect(graphics, getX(), getY(), width, height,
            highlighted ? 0xff374c43 : hoverProgress > 0.1 ? 0xff314146 : 0xff263236);
        if (isFocused())
            graphics.outline(getX(), getY(), width, height, AtlasClient.instance.preferences.accent);
        String message = messageSupplier.get();
        // The label is refreshed every frame so that getMessage, and the narration built from it,
        // follow the supplier.
        setMessage(Component.literal(message));
        if (showIcon)
            Draw.drawCompassRose(graphics, getX() + 14, getY() + height / 2, AtlasClient.instance.preferences.accent);
        // With an icon, the text starts 28 pixels in to clear the rose centred at 14, and its
        // width shrinks to match.
        WrappedText.drawWrappedText(graphics, overrideText == null ? message : overrideText,
            getX() + (showIcon ? 28 : 8), getY() + 3,
            width - (showIcon ? 34 : 16), height - 6,
            active ? (highlighted ? AtlasClient.instance.preferences.accent : 0xffe8ece7) : 0xff9caea9);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress.run(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Enter and Space press the button, and only while it is active.
        if (active && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_SPACE)) {
            onPress.run();
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }

}
