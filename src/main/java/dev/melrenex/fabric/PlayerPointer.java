/*
 * Draws the player marker as a rotated 16x16 quad, textured with an arrow mask in the given
 * colour. The texture is created and registered on first use. It is refilled and uploaded only
 * when the colour differs from the last one. close releases the texture, so the next draw creates
 * it again.
 */
package dev.melrenex.fabric;

import com.mojang.blaze3d.platform.NativeImage;

import dev.melrenex.core.ArrowMask;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class PlayerPointer {
    private static final Identifier playerTexture = AtlasClient.id("dynamic/player");
    private static final int TEXTURE_WIDTH = ArrowMask.MASK_SIZE;
    private static final int TEXTURE_HEIGHT = ArrowMask.MASK_SIZE;
    private static DynamicTexture texture;
    private static int lastColor;

    private PlayerPointer() {}

    public static void draw(GuiGraphicsExtractor context, double x, double y, double rotation, int color) {
        // The null check covers the first call, when lastColor still holds its default of 0.
        if (texture == null || lastColor != color) {
            // The mask must hold TEXTURE_WIDTH * TEXTURE_HEIGHT entries in row-major order (index
            // py * TEXTURE_WIDTH + px).
            int[] colors = ArrowMask.buildMask(color);

            if (texture == null) {
                texture = new DynamicTexture(() -> "Atlas player pointer", new NativeImage(TEXTURE_WIDTH, TEXTURE_HEIGHT, true));
                Minecraft.getInstance().getTextureManager().register(playerTexture, texture);
            }

            NativeImage pixels = texture.getPixels();
            for (int py = 0; py < TEXTURE_HEIGHT; py++) {
                for (int px = 0; px < TEXTURE_WIDTH; px++) {
                    pixels.setPixel(px, py, colors[py * TEXTURE_WIDTH + px]);
                }
            }
            texture.upload();
            lastColor = color;
        }

        // 16x16 draw extent centered on the origin.
        int left = -8;
        int top = -8;
        int w = 16;
        int h = 16;

        context.pose().pushMatrix();
        // Translating before rotating turns the quad about the marker's position; JOML takes the
        // angle in radians.
        context.pose().translate((float) x, (float) y).rotate((float) rotation);
        // UVs from 0 to 1 map the whole texture onto the quad.
        context.blit(playerTexture, left, top, left + w, top + h, 0.0F, 1.0F, 0.0F, 1.0F);
        context.pose().popMatrix();
    }

    public static void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(playerTexture);
            texture = null;
        }
    }
}
