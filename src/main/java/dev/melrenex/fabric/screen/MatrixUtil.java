package dev.melrenex.fabric.screen;

import net.minecraft.class_332;

public final class MatrixUtil {
    private MatrixUtil() {}

    public static void pushScaled(class_332 graphics, double x, double y, double scale) {
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate((float)x, (float)y);
        graphics.method_51448().scale((float)scale, (float)scale);
    }

    /**
     * Length of the transformed x axis; equals the uniform scale factor even when rotated.
     */
    public static double diagonalScale(class_332 graphics) {
        return Math.hypot(graphics.method_51448().m00(), graphics.method_51448().m01());
    }

    /**
     * Applies the current 2D affine matrix to a point without changing it.
     */
    public static double transformX(class_332 graphics, double x, double y) {
        return graphics.method_51448().m00() * x + graphics.method_51448().m10() * y + graphics.method_51448().m20();
    }

    public static double transformY(class_332 graphics, double x, double y) {
        return graphics.method_51448().m01() * x + graphics.method_51448().m11() * y + graphics.method_51448().m21();
    }

    public static void rotate2(class_332 graphics, double radians) {
        graphics.method_51448().rotate((float)radians);
    }

    // The scissor rectangle is given in transformed coordinates, so it is applied with an identity matrix
    public static void pushScissor(class_332 graphics, int left, int top, int right, int bottom) {
        int startX = (int) Math.floor(transformX(graphics, left, top));
        int startY = (int) Math.floor(transformY(graphics, left, top));
        int endX = (int) Math.floor(transformX(graphics, right, bottom));
        int endY = (int) Math.floor(transformY(graphics, right, bottom));
        graphics.method_51448().pushMatrix();
        graphics.method_51448().identity();
        graphics.method_44379(startX, startY, endX, endY);
        graphics.method_51448().popMatrix();
    }

    /**
     * Must pair with each pushScaled.
     */
    public static void pop(class_332 graphics) {
        graphics.method_51448().popMatrix();
    }
}
