/*
 * Works between logical GUI units and physical screen pixels, taking the window GUI scale times
 * the current pose scale as physical pixels per logical unit, so scaled text lands on whole
 * pixels.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.TextWrapper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class PixelText {
    private PixelText() {}

    /**
     * Multiplies value into physical pixels, rounds it with TextWrapper.roundAtLeastOne and
     * divides back, so a scale passed on to drawText already renders at a whole pixel size.
     */
    public static double snapScale(GuiGraphicsExtractor graphics, double value) {
        double physicalPerLogical = Minecraft.getInstance().getWindow().getGuiScale() * GuiMatrix.getScale(graphics);
        return TextWrapper.roundAtLeastOne(physicalPerLogical * value) / physicalPerLogical;
    }

    // Draws text at a whole-pixel scale, with its origin snapped to the physical pixel grid
    public static void drawText(GuiGraphicsExtractor graphics, String text, double centerX, double y, double desiredScale, int color, boolean centered) {
        Minecraft minecraft = Minecraft.getInstance();
        double physicalPerLogical = minecraft.getWindow().getGuiScale();
        double affineScale = GuiMatrix.getScale(graphics);
        double renderedScale = TextWrapper.roundAtLeastOne(physicalPerLogical * affineScale * desiredScale);
        double drawScale = renderedScale / (physicalPerLogical * affineScale);
        double origin = GuiMatrix.transformX(graphics, centerX, y);
        // When centred, half the rendered width in physical pixels is taken off before rounding,
        // so the text's left edge, not its centre, lands on a whole pixel.
        double physicalX = Math.round(origin * physicalPerLogical - (centered ? minecraft.font.width(text) * renderedScale * 0.5 : 0));
        double physicalY = Math.round(GuiMatrix.transformY(graphics, centerX, y) * physicalPerLogical);
        // The snapping offset is divided by the pose scale because this translation is applied
        // inside the current transform.
        GuiMatrix.pushTranslatedScale(graphics,
            centerX + (physicalX / physicalPerLogical - origin) / affineScale,
            y + (physicalY / physicalPerLogical - GuiMatrix.transformY(graphics, centerX, y)) / affineScale,
            drawScale);
        graphics.text(minecraft.font, text, 0, 0, color, true);
        GuiMatrix.popTransform(graphics);
    }
}
