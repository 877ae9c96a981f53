/*
 * Draws text wrapped to a box and shrunk until it fits the box height, centred vertically and
 * snapped to whole physical pixels. layoutWrapped computes lines and scale and keeps them in an
 * LRU cache keyed by text, box size and physical scale, cleared whenever the language or font
 * object changes. Han, kana, Hangul and Thai text starts enlarged on low-resolution windows.
 */
package dev.melrenex.fabric.screen;

import com.mojang.blaze3d.platform.Window;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class WrappedText
{
    private record CacheKey(String text, int width, int height, double physicalScale) {}
    private record CachedLayout(List<FormattedCharSequence> lines, float scale, int height) {}

    private static final int MAX_CACHE = 512;
    // Access-ordered, so the first key is the least recently used one
    private static final Map<CacheKey, CachedLayout> cache = new LinkedHashMap<>(256, 0.75f, true);

    private static double physicalScale()
    {
        var window = Minecraft.getInstance().getWindow();
        // GUI scale reduced when the scaled window is smaller than 640×400: scale 2 with a 480×300
        // window gives 2 × 0.75 = 1.5.
        return window.getGuiScale() * Math.min(1.0, Math.min(window.getGuiScaledWidth() / 640.0,
                window.getGuiScaledHeight() / 400.0));
    }

    public static double cjkScale(String text)
    {
        if (physicalScale() >= 2.0)
            return 1.0;
        // At physical scale 1.5 such text starts at 2 / 1.5 ≈ 1.33; below 1.0 the factor is capped
        // at 2.
        return text.codePoints().anyMatch(cp -> switch (Character.UnicodeScript.of(cp))
        {
            case HAN, HIRAGANA, KATAKANA, HANGUL, THAI -> true;
            default -> false;
        }) ? Math.min(2.0, 2.0 / physicalScale()) : 1.0;
    }

    private static CachedLayout layoutWrapped(String text, int width, int height)
    {
        var mc = Minecraft.getInstance();
        // Compared by identity, so a new language or font instance invalidates every cached
        // layout; both start null, so the first call records them.
        if (lastLanguage != Language.getInstance() || lastFont != mc.font)
        {
            cache.clear();
            lastLanguage = Language.getInstance();
            lastFont = mc.font;
        }
        var key = new CacheKey(text, width, height, physicalScale());
        var hit = cache.get(key);
        if (hit != null)
            return hit;

        // Shrink the text until all wrapped lines fit into the height
        float scale = (float)cjkScale(text);
        List<FormattedCharSequence> lines;
        while (true)
        {
            // Wrapping at width / scale means the lines span the full width once drawn scaled
            // down.
            lines = mc.font.split(Component.literal(text), Math.max(1, (int)(width / scale)));
            // Shrinks in 0.05 steps; at 0.25 the loop stops even if the lines still overflow.
            if (lines.size() * mc.font.lineHeight * scale <= height || scale <= 0.25f)
                break;
            scale -= 0.05f;
        }
        // The rounded-up scaled height is kept so drawWrappedText can centre the block.
        var layout = new CachedLayout(List.copyOf(lines), scale,
                (int)Math.ceil(lines.size() * mc.font.lineHeight * scale));
        if (cache.size() >= MAX_CACHE)
            cache.remove(cache.keySet().iterator().next());
        cache.put(key, layout);
        return layout;
    }
    private static Object lastLanguage;
    private static Object lastFont;

    public static void drawWrappedText(GuiGraphicsExtractor g, String text, int left, int top,
                                       int width, int height, int color)
    {
        if (text.isEmpty() || width <= 0 || height <= 0)
            return;
        var mc = Minecraft.getInstance();
        var layout = layoutWrapped(text, width, height);

        double originY = top + (height - layout.height) * 0.5;
        double guiScale = mc.getWindow().getGuiScale();
        double matrixScale = GuiMatrix.getScale(g);
        double transformedX = GuiMatrix.transformX(g, left, originY);
        double transformedY = GuiMatrix.transformY(g, left, originY);
        // Moves the origin onto a whole physical pixel, converted back into local units: guiScale
        // 2 and transformedX 10.3 round to 10.5, an offset of 0.2 / matrixScale.
        double pixelAlignmentOffsetX = (Math.round(transformedX * guiScale) / guiScale - transformedX) / matrixScale;
        double pixelAlignmentOffsetY = (Math.round(transformedY * guiScale) / guiScale - transformedY) / matrixScale;
        GuiMatrix.pushTranslatedScale(
                g,
                left + pixelAlignmentOffsetX,
                originY + pixelAlignmentOffsetY,
                layout.scale);
        int y = 0;
        for (var line : layout.lines)
        {
            g.text(mc.font, line, 0, y, color, false);
            // Lines step by the unscaled line height because the pushed transform applies the
            // scale.
            y += mc.font.lineHeight;
        }
        GuiMatrix.popTransform(g);
    }

    public static double wrappedScale(String text, int width, int height)
    {
        return layoutWrapped(text, width, height).scale;
    }

    private WrappedText()
    {
    }
}
