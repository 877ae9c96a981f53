/*
 * Shared drawing helpers for the map screens: translated text lookup, unshadowed text, and shapes
 * built only from axis-aligned fills, such as rounded panels, pixel circles, dots and waypoint
 * markers. The scaled variants draw a shape at the origin between MatrixUtil.pushScaled and
 * MatrixUtil.pop, so each push is matched by the pop that follows it.
 */
package dev.melrenex.fabric.screen;

import dev.melrenex.fabric.AtlasText;

/** Shared text and shape drawing helpers. */
public final class DrawHelper {
    /**
     * Colours are packed ARGB with alpha in the top byte, the same layout withAlpha writes.
     */
    public static final int COLOR_BACKDROP = 0xF210171A;
    public static final int COLOR_FRAME = 0xED192226;
    public static final int COLOR_DOT = 0xFF263236;
    public static final int COLOR_TRACK = 0xFF374449;
    public static final int COLOR_ACCENT = 0xFFE8ECE7;
    public static final int COLOR_MUTED = 0xFF9CAEA9;

    private DrawHelper() {}

    public static String text(String key, Object... arguments) { return AtlasText.translate(key,arguments); }
    public static void drawText(net.minecraft.client.gui.GuiGraphicsExtractor context,String text,int x,int y,int color) {context.text(net.minecraft.client.Minecraft.getInstance().font,text,x,y,color,false);}

    /**
     * Corners come from stacked fills inset 2, 1, 1 and 2 pixels. For height 10, rows 0 and 9 are
     * inset 2, rows 1-2 and 7-8 are inset 1, and rows 3-6 span the full width. Boxes under 4
     * pixels draw nothing. Heights 4 and 5 get a square fill because the bands would overlap.
     */
    public static void fillRoundedRect(net.minecraft.client.gui.GuiGraphicsExtractor context,int left,int top,int width,int height,int color) {
        if (width < 4 || height < 4) return;
        if (height < 6) {context.fill(left,top,left + width,top + height,color); return;}
        context.fill(left + 2,top,left + width - 2,top + 1,color);
        context.fill(left + 1,top + 1,left + width - 1,top + 3,color);
        context.fill(left,top + 3,left + width,top + height - 3,color);
        context.fill(left + 1,top + height - 3,left + width - 1,top + height - 1,color);
        context.fill(left + 2,top + height - 1,left + width - 2,top + height,color);
    }

    public static void drawPanelWithShadow(net.minecraft.client.gui.GuiGraphicsExtractor context,int left,int top,int width,int height) {
        // The shadow is filled first, 1 right and 2 down, so the panel covers all of it but the
        // lower-right edge.
        fillRoundedRect(context,left + 1,top + 2,width,height,0x30000000);
        fillRoundedRect(context,left,top,width,height,COLOR_FRAME);
    }

    /**
     * Each row spans floor(sqrt(r*r - row*row)) pixels either side of the centre. For radius 5,
     * row 0 is 11 pixels wide, rows ±3 are 9, rows ±4 are 7 and rows ±5 are one pixel.
     */
    public static void fillCircle(net.minecraft.client.gui.GuiGraphicsExtractor context,int centerX,int centerY,int radius,int color) {
        for (int row = -radius; row <= radius; row++) {
            int width = (int) Math.sqrt(radius * radius - row * row);
            context.fill(centerX - width,centerY + row,centerX + width + 1,centerY + row + 1,color);
        }
    }

    public static void drawPointer(net.minecraft.client.gui.GuiGraphicsExtractor context,double centerX,double centerY,double rotation,int color) {dev.melrenex.fabric.PlayerPointer.draw(context,centerX,centerY,rotation,color);}

    /**
     * Keeps the RGB and replaces the alpha byte with alpha clamped to 0..1 and scaled to 255.
     * Alpha 0.5 rounds 127.5 to 128, giving 0x80.
     */
    public static int withAlpha(int color,double alpha) {return ((int)Math.round(Math.clamp(alpha,0,1) * 255) << 24) | (color & 0xFFFFFF);}

    public static void drawScaledPointer(net.minecraft.client.gui.GuiGraphicsExtractor context,double centerX,double centerY,double rotation,int color,double scale) {
        MatrixUtil.pushScaled(context,centerX,centerY,scale);
        drawPointer(context,0,0,rotation,color);
        MatrixUtil.pop(context);
    }

    public static void drawScaledMarker(net.minecraft.client.gui.GuiGraphicsExtractor context,double centerX,double centerY,dev.melrenex.core.Waypoint waypoint,boolean selected,double scale) {
        MatrixUtil.pushScaled(context,centerX,centerY,scale);
        drawMarker(context,0,0,waypoint,selected);
        MatrixUtil.pop(context);
    }

    /**
     * Draws a radius-5 disc, then eight 3x3 studs on a 6-pixel ring at 45-degree steps, then a
     * radius-2 centre. The 45-degree stud sits at round(4.24) = 4 on both axes.
     */
    public static void drawDot(net.minecraft.client.gui.GuiGraphicsExtractor context,int centerX,int centerY,int color) {
        fillCircle(context,centerX,centerY,5,color);
        for (int index = 0; index < 8; index++) {
            var angle = index * Math.PI / 4;
            int pointX = centerX + (int) Math.round(Math.cos(angle) * 6);
            int pointY = centerY + (int) Math.round(Math.sin(angle) * 6);
            context.fill(pointX - 1,pointY - 1,pointX + 2,pointY + 2,color);
        }
        fillCircle(context,centerX,centerY,2,COLOR_DOT);
    }

    /**
     * Selected markers get discs of radius 8, 7 and 6, which leave a one-pixel light ring. Each
     * marker then gets a dark radius-5 icon background, and an icon not matched below draws only
     * that.
     */
    public static void drawMarker(net.minecraft.client.gui.GuiGraphicsExtractor context,int x,int y,dev.melrenex.core.Waypoint waypoint,boolean selected) {
        if (selected) {fillCircle(context,x,y,8,0xF010171A); fillCircle(context,x,y,7,0xFFB9E6BC); fillCircle(context,x,y,6,COLOR_DOT);}
        fillCircle(context,x,y,5,0xEE10171A);
        int iconColor = waypoint.color();
        switch (waypoint.icon()) {
            case PIN -> {fillCircle(context,x,y - 1,3,iconColor); context.fill(x - 1,y + 2,x + 1,y + 6,iconColor);}
            case HOME -> {for(int row=0;row<4;row++) context.fill(x - row,y - 4 + row,x + row + 1,y - 3 + row,iconColor); context.fill(x - 3,y,x + 4,y + 4,iconColor); context.fill(x,y + 1,x + 2,y + 4,0xFF192226);}
            case FLAG -> {context.fill(x - 3,y - 4,x - 2,y + 5,iconColor); context.fill(x - 2,y - 4,x + 4,y,iconColor);}
            case STAR -> {context.fill(x - 1,y - 5,x + 2,y + 6,iconColor); context.fill(x - 5,y - 1,x + 6,y + 2,iconColor); context.fill(x - 3,y - 3,x + 4,y + 4,iconColor);}
        }
    }
}
