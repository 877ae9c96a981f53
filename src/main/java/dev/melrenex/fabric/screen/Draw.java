/*
 * Static drawing helpers for the atlas screens, built from axis-aligned fills: rounded rectangles,
 * panels, circles made of one-pixel rows, a compass rose and waypoint icons. The scaled variants
 * push a translate-and-scale transform through GuiMatrix, draw at the origin and pop it, so shapes
 * scale around the given point. The class also holds the shared ARGB palette and the text
 * shortcuts other screens call.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.core.Waypoint;
import dev.melrenex.fabric.AtlasText;
import dev.melrenex.fabric.PlayerPointer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Draw {
    public static String localize(String key, Object... args)
    {
        return AtlasText.translate(key, args);
    }

    public static void drawText(GuiGraphicsExtractor graphics, String text, int x, int y, int color){
        graphics.text(Minecraft.getInstance().font, text, x, y, color, false);
    }
    public static void drawRoundedRect(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color)
    {
        // Below 4 pixels the two-pixel corner insets on each side would meet, so such boxes are
        // skipped.
        if (width < 4 || height < 4)
            return;
        // Below a height of 6 the corner strips would overlap (at height 5 the strips y+1..y+3 and
        // y+2..y+4 share a row), doubling translucent colours, so a square fill is used instead.
        if (height < 6)
        {
            graphics.fill(x, y, x + width, y + height, color);
            return;
        }
        // Five strips: a top row inset by 2, two rows inset by 1, the full-width body, then the
        // same insets mirrored at the bottom, which cuts each corner as a small stair.
        graphics.fill(x + 2, y, x + width - 2, y + 1, color);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 3, color);
        graphics.fill(x, y + 3, x + width, y + height - 3, color);
        graphics.fill(x + 1, y + height - 3, x + width - 1, y + height - 1, color);
        graphics.fill(x + 2, y + height - 1, x + width - 2, y + height, color);
    }

    public static void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height)
    {
        // The shadow is a translucent black copy shifted 1 right and 2 down; the panel then covers
        // it except along the right and bottom edges.
        drawRoundedRect(graphics, x + 1, y + 2, width, height, 0x30000000);
        drawRoundedRect(graphics, x, y, width, height, shadowColor);
    }

    public static void drawCircle(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius, int color)
    {
        // Each row's half-width is floor(sqrt(r² - yy²)), and the +1 makes the right edge
        // inclusive: radius 5 at yy = 3 gives half-width 4, so 9 pixels from centerX - 4 to
        // centerX + 4.
        for (int yy = -radius; yy <= radius; yy++)
        {
            int xx = (int)Math.sqrt((radius * radius) - (yy * yy));
            graphics.fill(centerX - xx, centerY + yy, centerX + xx + 1, centerY + yy + 1, color);
        }
    }

    public static void drawPointer(GuiGraphicsExtractor graphics, double centerX, double centerY, double rotation, int color)
    {
        PlayerPointer.draw(graphics, centerX, centerY, rotation, color);
    }

    public static int withAlpha(int color, double alpha)
    {
        // Alpha replaces whatever alpha color had; 0.5 gives round(127.5) = 128, so 0xFF112233
        // becomes 0x80112233.
        int alphaValue = (int)Math.round(Math.clamp(alpha, 0.0, 1.0) * 255.0) << 24;
        return alphaValue | (color & 0x00FFFFFF);
    }

    /**
     * The pointer is drawn at the translated origin, so the scale is applied around (x, y). Every
     * push must be matched by the pop below.
     */
    public static void drawScaledPointer(GuiGraphicsExtractor graphics, double x, double y, double rotation, int color, double scale)
    {
        GuiMatrix.pushTranslatedScale(graphics, x, y, scale);
        drawPointer(graphics, 0.0, 0.0, rotation, color);
        GuiMatrix.popTransform(graphics);
    }

    public static void drawWaypoint(GuiGraphicsExtractor graphics, double x, double y, Waypoint waypoint,
                                          boolean selected, double scale)
    {
        GuiMatrix.pushTranslatedScale(graphics, x, y, scale);
        drawWaypoint(graphics, 0, 0, waypoint, selected);
        GuiMatrix.popTransform(graphics);
    }

    public static void drawCompassRose(GuiGraphicsExtractor graphics, int x, int y, int color)
    {
        // Eight 3x3 dots every 45 degrees at distance 6; at k = 1 the offset 6·cos 45° ≈ 4.24
        // rounds to (4, 4), so the diagonal dots overlap the disk edge.
        drawCircle(graphics, x, y, 5, color);
        for (int k = 0; k < 8; k++)
        {
            double angle = k * Math.PI / 4.0;
            int px = x + (int)Math.round(Math.cos(angle) * 6.0);
            int py = y + (int)Math.round(Math.sin(angle) * 6.0);
            graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
        }
        drawCircle(graphics, x, y, 2, accentColor);
    }

    public static void drawWaypoint(GuiGraphicsExtractor graphics, int x, int y, Waypoint waypoint, boolean selected)
    {
        // Overdrawing disks of radius 8, 7 and 6 leaves 1-pixel rings of the first two colours;
        // the dark radius-5 disk after it is the backdrop every icon sits on.
        if (selected)
        {
            drawCircle(graphics, x, y, 8, 0xF010171A);
            drawCircle(graphics, x, y, 7, 0xFFB9E6BC);
            drawCircle(graphics, x, y, 6, accentColor);
        }
        drawCircle(graphics, x, y, 5, 0xEE10171A);
        int color = waypoint.color();
        // Every icon stays within 5 pixels of (x, y); HOME stacks a 4-row stepped roof on a body
        // with a dark door cut into it.
        switch (waypoint.icon())
        {
            case PIN ->
            {
                drawCircle(graphics, x, y - 1, 3, color);
                graphics.fill(x - 1, y + 2, x + 1, y + 6, color);
            }
            case HOME ->
            {
                for (int k = 0; k < 4; k++)
                    graphics.fill(x - k, y - 4 + k, x + k + 1, y - 3 + k, color);
                graphics.fill(x - 3, y, x + 4, y + 4, color);
                graphics.fill(x, y + 1, x + 2, y + 4, 0xFF192226);
            }
            case FLAG ->
            {
                graphics.fill(x - 3, y - 4, x - 2, y + 5, color);
                graphics.fill(x - 2, y - 4, x + 4, y, color);
            }
            case STAR ->
            {
                graphics.fill(x - 1, y - 5, x + 2, y + 6, color);
                graphics.fill(x - 5, y - 1, x + 6, y + 2, color);
                graphics.fill(x - 3, y - 3, x + 4, y + 4, color);
            }
        }
    }

    public static final int bgColor              = 0xF210171A;
    public static final int shadowColor          = 0xED192226;
    public static final int accentColor          = 0xFF263236;
    public static final int highlightColor       = 0xFF374449;
    public static final int warnColor            = 0xFFE8ECE7;
    public static final int labelColor           = 0xFF9CAEA9;

    private Draw() {
    }
}
