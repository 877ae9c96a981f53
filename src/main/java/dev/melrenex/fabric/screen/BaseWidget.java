package dev.melrenex.fabric.screen;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_7919;
import net.minecraft.class_8001;

/**
 * Keeps its own reference to the tooltip so it can draw it at a chosen anchor and scale.
 */
public abstract class BaseWidget extends class_339 {
    private class_7919 tooltip;

    protected BaseWidget(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    @Override
    public void method_47400(class_7919 tooltip) {
        super.method_47400(tooltip);
        this.tooltip = tooltip;
    }

    public final void renderTooltip(class_332 graphics, int mouseX, int mouseY, double scale) {
        class_310 minecraft = class_310.method_1551();
        // A keyboard-focused widget shows its tooltip even when the mouse is elsewhere.
        boolean keyboard = this.method_25370() && minecraft.method_48186().method_48183();
        if (!this.field_22764 || tooltip == null || !this.method_49606() && !keyboard) return;
        // For keyboard focus the tooltip is anchored below the widget's centre, converted by scale
        // into the caller's coordinates.
        int anchorX = keyboard ? (int)((this.method_46426() + this.method_25368() / 2) * scale) : mouseX;
        int anchorY = keyboard ? (int)((this.method_46427() + this.method_25364()) * scale) : mouseY;
        graphics.method_51436(minecraft.field_1772, tooltip.method_47405(minecraft), class_8001.field_41687, anchorX, anchorY, true);
    }
}
