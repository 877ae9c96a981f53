/*
 * Draws a border band, either rectangular or circular, in one colour. It paints the band into a
 * dynamic texture at scaled pixel resolution and then blits that texture into the requested
 * rectangle. The last parameters are kept as a record. The texture is reallocated only when its
 * pixel size changes and repainted only when any parameter changes. close releases the registered
 * texture, and a later draw registers a fresh one.
 */
package dev.melrenex.fabric;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class FrameTexture implements AutoCloseable {
    private final Identifier textureId;
    private DynamicTexture texture;
    private int textureWidth;
    private int textureHeight;
    private FrameSpec lastSpec;

    FrameTexture(String name) {
        textureId = AtlasClient.id("dynamic/frame_" + name);
    }

    void draw(
        GuiGraphicsExtractor graphics, int x, int y,
        int width, int height,
        double scale, boolean circular,
        double pixelRadius, int color
    ) {
        // Nothing is drawn when the border is zero or negative, or when the colour's alpha byte is
        // zero. The unsigned shift reads alpha without sign extension.
        if (pixelRadius <= 0.0 || color >>> 24 == 0) return;

        // These are sizes in texture pixels. For example, width 100 at scale 2 gives 200. The
        // floor of 1 keeps the image non-empty.
        int pixelWidth = Math.max(1, (int) Math.round(width * scale));
        int pixelHeight = Math.max(1, (int) Math.round(height * scale));
        FrameSpec spec = new FrameSpec(pixelWidth, pixelHeight, circular, pixelRadius * scale, color);
        // The texture is only redrawn when size, shape, border or colour change.
        if (!spec.equals(lastSpec)) {
            // A change of colour, shape or border reuses the existing image. The old texture is
            // released under the same id before the new one is registered.
            if (texture == null || textureWidth != pixelWidth || textureHeight != pixelHeight) {
                if (texture != null) Minecraft.getInstance().getTextureManager().release(textureId);
                texture = new DynamicTexture(() -> "Atlas viewport",
                    new NativeImage(pixelWidth, pixelHeight, true));
                Minecraft.getInstance().getTextureManager().register(textureId, texture);
                textureWidth = pixelWidth;
                textureHeight = pixelHeight;
            }
            NativeImage image = texture.getPixels();
            int[] pixels = new int[pixelWidth * pixelHeight];
            for (int py = 0; py < pixelHeight; py++) {
                for (int px = 0; px < pixelWidth; px++) {
                    double dx = px + 0.5 - pixelWidth * 0.5;
                    double dy = py + 0.5 - pixelHeight * 0.5;
                    // margin is the distance inward from the outer edge, and it is negative
                    // outside. For a circle the edge has diameter min(width, height); for a
                    // rectangle it is the nearest side.
                    double margin = circular
                        ? Math.min(pixelWidth, pixelHeight) * 0.5 - Math.hypot(dx, dy)
                        : Math.min(pixelWidth * 0.5 - Math.abs(dx), pixelHeight * 0.5 - Math.abs(dy));
                    // Anti-aliased band: opaque from the outer edge inward for the border width.
                    double cut = Math.clamp(margin + 0.5, 0.0, 1.0)
                        * Math.clamp(spec.border - margin + 0.5, 0.0, 1.0);
                    // For example, with alpha 255 and a border of at least 0.5, a pixel with
                    // margin 0 gets cut 0.5 and alpha 128.
                    int alpha = (int) Math.round((color >>> 24) * cut);
                    pixels[py * pixelWidth + px] = alpha << 24 | color & 0xffffff;
                    image.setPixel(px, py, pixels[py * pixelWidth + px]);
                }
            }
            texture.upload();
            lastSpec = spec;
        }
        // The full texture range is stretched over the GUI rectangle.
        graphics.blit(textureId, x, y, x + width, y + height, 0.0f, 1.0f, 0.0f, 1.0f);
    }

    private static int swapRedBlue(int color) {
        return color & 0xff00ff00 | color >>> 16 & 0xff | (color & 0xff) << 16;
    }

    @Override
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
            texture = null;
            lastSpec = null;
        }
    }

    /**
     * Record equality compares every component, and that is what the change test relies on. border
     * already has scale applied.
     */
    private record FrameSpec(int width, int height, boolean circle, double border, int color) {}
}
