/*
 * Draws an anti-aliased rectangular or circular outline by rendering it into a dynamic texture and
 * stretching that texture over the requested screen rectangle. The texture is sized to the area
 * times coverage and is refilled only when size, shape, stroke or colour change. Its registration
 * is replaced only when the pixel size changes, and close releases it.
 */
package dev.melrenex.fabric;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

final class FrameRenderer implements AutoCloseable {
    private final class_2960 texture;
    private class_1043 dynamicTexture;
    private int textureWidth;
    private int textureHeight;
    /**
     * Parameters of the last fill; an equal key skips regenerating the pixels.
     */
    private FrameKey lastKey;

    FrameRenderer(String name) {
        this.texture = AtlasClient.identifier("dynamic/frame_" + name);
    }

    void draw(class_332 graphics, int x, int y, int width, int height, double coverage, boolean circle, double strokePixels, int color) {
        // A non-positive stroke or a zero alpha byte draws nothing and leaves the texture
        // untouched.
        if (strokePixels <= 0.0 || color >>> 24 == 0) return;
        int pixelWidth = Math.max(1, (int)Math.round(width * coverage));
        int pixelHeight = Math.max(1, (int)Math.round(height * coverage));
        // The border is stored in texture pixels, so doubling coverage doubles the stroke drawn
        // into the texture.
        FrameKey key = new FrameKey(pixelWidth, pixelHeight, circle, strokePixels * coverage, color);
        if (!key.equals(lastKey)) {
            if (dynamicTexture == null || textureWidth != pixelWidth || textureHeight != pixelHeight) {
                // The old texture is released before a new one of the new size is registered under
                // the same identifier.
                if (dynamicTexture != null) class_310.method_1551().method_1531().method_4615(texture);
                dynamicTexture = new class_1043(() -> "Atlas viewport", new class_1011(pixelWidth, pixelHeight, true));
                class_310.method_1551().method_1531().method_4616(texture, dynamicTexture);
                textureWidth = pixelWidth;
                textureHeight = pixelHeight;
            }
            class_1011 image = dynamicTexture.method_4525();
            int[] argb = new int[pixelWidth * pixelHeight];
            for (int row = 0; row < pixelHeight; row++) {
                for (int col = 0; col < pixelWidth; col++) {
                    double dx = col + 0.5 - pixelWidth * 0.5;
                    double dy = row + 0.5 - pixelHeight * 0.5;
                    // Signed distance of the pixel centre inside the edge, to the circle of the
                    // smaller half-extent or to the nearest rectangle side. The outermost pixel
                    // centre is always 0.5 inside.
                    double distance = circle ? Math.min(pixelWidth, pixelHeight) * 0.5 - Math.hypot(dx, dy)
                            : Math.min(pixelWidth * 0.5 - Math.abs(dx), pixelHeight * 0.5 - Math.abs(dy));
                    // The product is a band border pixels wide along the edge. With border 2,
                    // distance 0.5 gives 1 times 1, full alpha, while distance 2.5 gives 1 times
                    // 0, transparent.
                    double alpha = Math.clamp(distance + 0.5, 0.0, 1.0) * Math.clamp(key.border() - distance + 0.5, 0.0, 1.0);
                    int rgb = color & 0x00ff_ffff;
                    argb[row * pixelWidth + col] = (int)Math.round((color >>> 24) * alpha) << 24 | rgb;
                    image.method_61941(col, row, argb[row * pixelWidth + col]);
                }
            }
            dynamicTexture.method_4524();
            lastKey = key;
        }
        graphics.method_70845(texture, x, y, x + width, y + height, 0f, 1f, 0f, 1f);
    }

    private static int swapRedBlue(int color) {
        return color & 0xff00_ff00 | color >>> 16 & 255 | (color & 255) << 16;
    }

    @Override
    public void close() {
        if (dynamicTexture == null) return;
        class_310.method_1551().method_1531().method_4615(texture);
        dynamicTexture = null;
        lastKey = null;
    }

    private record FrameKey(int width, int height, boolean circle, double border, int color) { }
}
