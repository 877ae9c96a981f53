/*
 * Fits text into a box and draws it. layout wraps the text and shrinks its scale in 0.05 steps
 * until the lines fit the height, then caches the result. drawWrapped centres the block vertically
 * and snaps its origin to the physical pixel grid.
 */
package dev.melrenex.fabric.screen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TextHelper {
    private record LayoutKey(String text,int width,int height,double physicalScale) {}
    private record Layout(List<net.minecraft.util.FormattedCharSequence> lines,float scale,int height) {}
    /**
     * Access-ordered, so the first key is the least recently used and is the one evicted at 512
     * entries. The whole map is cleared when the Language instance or the font object changes.
     */
    private static final Map<LayoutKey, Layout> layoutCache = new LinkedHashMap<>(256, 0.75f, true);
    private static Object cachedFontKey;
    private static Object cachedFont;

    private TextHelper() {}

    /**
     * The GUI scale, reduced when the scaled window is under 640x400. Scale 2 with a 480x300
     * window gives 2 * 0.75 = 1.5.
     */
    private static double physicalScale() {var window = net.minecraft.client.Minecraft.getInstance().getWindow(); return window.getGuiScale() * Math.min(1,Math.min(window.getGuiScaledWidth() / 640.0,window.getGuiScaledHeight() / 400.0));}

    public static double textScale(String text) {
        if (physicalScale() >= 2) return 1;
        boolean nonLatin = text.codePoints().anyMatch(codePoint -> switch(Character.UnicodeScript.of(codePoint)) {case HAN,HIRAGANA,KATAKANA,HANGUL,THAI -> true; default -> false;});
        // Han, kana, Hangul and Thai text is enlarged to about 2 physical pixels per font unit,
        // capped at 2. At physical scale 1.5 that is 1.33.
        return nonLatin ? Math.min(2,2 / physicalScale()) : 1;
    }

    private static Layout layout(String text,int maxWidth,int maxHeight) {
        var client = net.minecraft.client.Minecraft.getInstance();
        if (cachedFontKey != net.minecraft.locale.Language.getInstance() || cachedFont != client.font) {
            layoutCache.clear(); cachedFontKey = net.minecraft.locale.Language.getInstance(); cachedFont = client.font;
        }
        var key = new LayoutKey(text,maxWidth,maxHeight,physicalScale());
        var cached = layoutCache.get(key); if (cached != null) return cached;
        float scale = (float)textScale(text); List<net.minecraft.util.FormattedCharSequence> lines;
        // Wraps at maxWidth / scale so the scaled lines fit: width 100 at scale 0.8 breaks at 125
        // font units. At scale 0.25 the loop stops even if the text still overflows.
        do {lines = client.font.split(net.minecraft.network.chat.Component.literal(text),Math.max(1,(int)(maxWidth / scale))); if (lines.size()*client.font.lineHeight*scale <= maxHeight || scale <= .25f) break; scale -= .05f;} while(true);
        var result = new Layout(List.copyOf(lines),scale,(int)Math.ceil(lines.size()*client.font.lineHeight*scale));
        if (layoutCache.size() >= 512) layoutCache.remove(layoutCache.keySet().iterator().next());
        layoutCache.put(key,result);
        return result;
    }

    public static void drawWrapped(net.minecraft.client.gui.GuiGraphicsExtractor context,String text,int x,int y,int width,int height,int color) {
        if (text.isEmpty() || width <= 0 || height <= 0) return;
        var client = net.minecraft.client.Minecraft.getInstance(); var layout = layout(text,width,height);
        double scaledY = y + (height - layout.height) * .5, guiScale = client.getWindow().getGuiScale(), unit = MatrixUtil.diagonalScale(context);
        double currentX = MatrixUtil.transformX(context,x,scaledY), currentY = MatrixUtil.transformY(context,x,scaledY);
        // The origin moves by the gap between its transformed position and that position rounded
        // to a multiple of 1/guiScale, divided by the pose scale.
        MatrixUtil.pushScaled(context,x + (Math.round(currentX * guiScale) / guiScale - currentX) / unit,scaledY + (Math.round(currentY * guiScale) / guiScale - currentY) / unit,layout.scale);
        int rowY = 0;
        for (var line : layout.lines) {context.text(client.font,line,0,rowY,color,false); rowY += client.font.lineHeight;}
        MatrixUtil.pop(context);
    }

    public static double measureScale(String text,int width,int height) {return layout(text,width,height).scale;}
}
