/*
 * Helpers over the GUI pose matrix: scaled push and matching pop, rotation, mapping a point
 * through the current 2D affine transform, and setting a scissor from local coordinates. Each
 * pushScaled needs a later pop.
 */
package dev.melrenex.fabric.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class MatrixUtil {
    private MatrixUtil() {}

    public static void pushScaled(GuiGraphicsExtractor graphics, double x, double y, double scale) {
        graphics.pose().pushMatrix();
        graphics.pose().translate((float)x, (float)y);
        graphics.pose().scale((float)scale, (float)scale);
    }

    public static double diagonalScale(GuiGraphicsExtractor graphics) {
        // This is the length of the x-axis column, which is the scale factor regardless of
        // rotation. For example, scale 2 rotated 90 degrees gives m00 0 and m01 2, so the result
        // is 2.
        return Math.hypot(graphics.pose().m00(), graphics.pose().m01());
    }

    public static double transformX(GuiGraphicsExtractor graphics, double x, double y) {
        // m20 and m21 hold the translation; the other entries scale and rotate.
        return graphics.pose().m00() * x + graphics.pose().m10() * y + graphics.pose().m20();
    }

    public static double transformY(GuiGraphicsExtractor graphics, double x, double y) {
        return graphics.pose().m01() * x + graphics.pose().m11() * y + graphics.pose().m21();
    }

    public static void rotate2(GuiGraphicsExtractor graphics, double radians) {
        graphics.pose().rotate((float)radians);
    }

    // The scissor rectangle is given in transformed coordinates, so it is applied with an identity matrix
    public static void pushScissor(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom) {
        int startX = (int) Math.floor(transformX(graphics, left, top));
        int startY = (int) Math.floor(transformY(graphics, left, top));
        int endX = (int) Math.floor(transformX(graphics, right, bottom));
        int endY = (int) Math.floor(transformY(graphics, right, bottom));
        // Pushing and popping around identity leaves the caller's transform unchanged once the
        // scissor is enabled.
        graphics.pose().pushMatrix();
        graphics.pose().identity();
        graphics.enableScissor(startX, startY, endX, endY);
        graphics.pose().popMatrix();
    }

    public static void pop(GuiGraphicsExtractor graphics) {
        graphics.pose().popMatrix();
    }
}
