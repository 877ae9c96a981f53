package dev.melrenex.fabric.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;

/** Base widget that draws its tooltip in raw (unscaled) screen space after the canvas transform is popped,
 * scaling the placement to match. */
public abstract class TooltipWidget extends AbstractWidget {
    /**
     * Kept here because renderTooltip draws it itself; the superclass still receives it.
     */
    private Tooltip tooltip;

    protected TooltipWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public void setTooltip(Tooltip tooltip) {
        super.setTooltip(tooltip);
        this.tooltip = tooltip;
    }

    public final void renderTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, double scale) {
        Minecraft minecraft = Minecraft.getInstance();
        // Focus shows the tooltip only when the last input came from the keyboard.
        boolean keyboardFocused = isFocused() && minecraft.getLastInputType().isKeyboard();
        if (!visible || tooltip == null) {
            return;
        }
        if (!isHovered() && !keyboardFocused) {
            return;
        }
        // Follows the cursor on hover; with keyboard focus it drops below the widget's centre, whose canvas
        // coordinates are multiplied by the content scale to land on the raw window.
        int tooltipX = keyboardFocused ? (int) ((getX() + getWidth() / 2) * scale) : mouseX;
        int tooltipY = keyboardFocused ? (int) ((getY() + getHeight()) * scale) : mouseY;
        // Queued for this frame. Example: x 100, width 40, scale 0.75 gives an anchor x of 120 *
        // 0.75 = 90.
        graphics.setTooltipForNextFrame(
            minecraft.font, tooltip.toCharSequence(minecraft),
            DefaultTooltipPositioner.INSTANCE, tooltipX, tooltipY, true
        );
    }
}
