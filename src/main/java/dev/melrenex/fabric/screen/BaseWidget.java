/*
 * Widget base that keeps its own copy of the tooltip and can show it at a caller-supplied scale.
 * The tooltip is queued for the next frame at the mouse, or, under keyboard focus, below the
 * widget's centre.
 */
package dev.melrenex.fabric.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;

public abstract class BaseWidget extends AbstractWidget {
    private Tooltip tooltip;

    protected BaseWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public void setTooltip(Tooltip tooltip) {
        super.setTooltip(tooltip);
        // The superclass is still told about the tooltip, but renderTooltip reads this private
        // copy.
        this.tooltip = tooltip;
    }

    public final void renderTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, double scale) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean keyboard = this.isFocused() && minecraft.getLastInputType().isKeyboard();
        // Nothing is shown when the widget is hidden, has no tooltip, or is neither hovered nor
        // keyboard-focused.
        if (!this.visible || tooltip == null || !this.isHovered() && !keyboard) return;
        // Under keyboard focus the anchor is the widget's bottom centre, multiplied by scale into
        // the caller's coordinates. Mouse coordinates are used as given.
        int anchorX = keyboard ? (int)((this.getX() + this.getWidth() / 2) * scale) : mouseX;
        int anchorY = keyboard ? (int)((this.getY() + this.getHeight()) * scale) : mouseY;
        graphics.setTooltipForNextFrame(minecraft.font, tooltip.toCharSequence(minecraft), DefaultTooltipPositioner.INSTANCE, anchorX, anchorY, true);
    }
}
