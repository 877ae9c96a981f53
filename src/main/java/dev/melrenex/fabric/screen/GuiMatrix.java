/*
 * Static helpers that push, transform and pop the GUI pose matrix, and that map points through its
 * 2D affine transform. pushTranslatedScale must be paired with popTransform. enableClip converts a
 * clip rectangle from the current transform into raw screen coordinates before setting the
 * scissor.
 */
package dev.melrenex.fabric.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class GuiMatrix {
    private GuiMatrix() {
    }

    public static void pushTranslatedScale(GuiGraphicsExtractor graphics, double x, double y, double factor)
    {
        graphics.pose().pushMatrix();
        graphics.pose().translate((float)x, (float)y);
        graphics.pose().scale((float)factor, (float)factor);
    }

    public static double getScale(GuiGraphicsExtractor graphics)
    {
        // This is the length of the transformed x axis, which equals the scale factor when scaling
        // is uniform. With a 0.54 scale and no rotation it returns 0.54.
        return Math.hypot(graphics.pose().m00(), graphics.pose().m01());
    }

    public static double transformX(GuiGraphicsExtractor graphics, double x, double y)
    {
        // Applies the affine matrix to (x, y): the linear part times the point plus the
        // translation column m20/m21.
        return graphics.pose().m00() * x + graphics.pose().m10() * y + graphics.pose().m20();
    }

    public static double transformY(GuiGraphicsExtractor graphics, double x, double y)
    {
        return graphics.pose().m01() * x + graphics.pose().m11() * y + graphics.pose().m21();
    }

    public static void rotate(GuiGraphicsExtractor graphics, double angle) {
        graphics.pose().rotate((float)angle);
    }

    public static void enableClip(GuiGraphicsExtractor graphics, int xMin, int yMin, int xMax, int yMax) {
        // Each corner is mapped into screen space and floored. Under a 0.5 scale and a translation
        // of 100, the point (20, 40) becomes (110, 120).
        int realMinX = (int)Math.floor(transformX(graphics, xMin, yMin));
        int realMinY = (int)Math.floor(transformY(graphics, xMin, yMin));
        int realMaxX = (int)Math.floor(transformX(graphics, xMax, yMax));
        int realMaxY = (int)Math.floor(transformY(graphics, xMax, yMax));

        // The identity is pushed temporarily so the scissor is applied to the raw coordinates just
        // computed, not relative to the current transform. The pop then restores the caller's
        // transform.
        graphics.pose().pushMatrix();
        graphics.pose().identity();
        graphics.enableScissor(realMinX, realMinY, realMaxX, realMaxY);
        graphics.pose().popMatrix();
    }

    public static void popTransform(GuiGraphicsExtractor graphics) {
        graphics.pose().popMatrix();
    }
}
