package dev.melrenex.fabric.screen;

import dev.melrenex.core.TextWrapper;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class TextRenderer {
    private TextRenderer() {}

    public static double snapToPixel(class_332 graphics, double value) {
        double physicalPerLogical = class_310.method_1551().method_22683().method_4495() * MatrixUtil.diagonalScale(graphics);
        // Rounds a length to a whole number of physical pixels, at least one, and converts it back
        // to logical units.
        return TextWrapper.roundAtLeastOne(physicalPerLogical * value) / physicalPerLogical;
    }

    // Draws text at a whole-pixel scale, with its origin snapped to the physical pixel grid
    public static void drawText(class_332 graphics, String text, double centerX, double y, double desiredScale, int color, boolean centered) {
        class_310 minecraft = class_310.method_1551();
        double physicalPerLogical = minecraft.method_22683().method_4495();
        double affineScale = MatrixUtil.diagonalScale(graphics);
        // Text is drawn at an integer physical scale to keep glyphs sharp; at GUI scale 2 and
        // desired 0.8, 1.6 rounds to 2.
        double renderedScale = TextWrapper.roundAtLeastOne(physicalPerLogical * affineScale * desiredScale);
        double drawScale = renderedScale / (physicalPerLogical * affineScale);
        double origin = MatrixUtil.transformX(graphics, centerX, y);
        // Centring subtracts half the rendered width in physical pixels before rounding, so the
        // left edge lands on a pixel.
        double physicalX = Math.round(origin * physicalPerLogical - (centered ? minecraft.field_1772.method_1727(text) * renderedScale * 0.5 : 0));
        double physicalY = Math.round(MatrixUtil.transformY(graphics, centerX, y) * physicalPerLogical);
        // The snapped physical position is mapped back through the current transform so the scaled
        // draw starts on the pixel grid.
        MatrixUtil.pushScaled(graphics,
            centerX + (physicalX / physicalPerLogical - origin) / affineScale,
            y + (physicalY / physicalPerLogical - MatrixUtil.transformY(graphics, centerX, y)) / affineScale,
            drawScale);
        graphics.method_51433(minecraft.field_1772, text, 0, 0, color, true);
        MatrixUtil.pop(graphics);
    }
}
