/*
 * Draws the player marker from one shared 96x96 texture filled from PointerIcon.pixels(scale), and
 * rebuilds the pixels only when the scale changes. The marker is drawn 16 pixels square, centred
 * on (x, y) and rotated, inside a pushed matrix so the caller's transform is restored afterwards.
 * close releases the texture and the next render recreates it.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.PointerIcon;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class PlayerPointerRenderer {
    private static final class_2960 texture = AtlasClient.identifier("dynamic/player");
    private static final int WIDTH = 96;
    private static final int HEIGHT = 96;
    private static class_1043 dynamicTexture;
    private static int lastScale;

    private PlayerPointerRenderer() { }

    public static void render(class_332 graphics, double x, double y, double rotation, int scale) {
        // lastScale starts at 0, but a null texture forces the first fill regardless of scale.
        if (dynamicTexture == null || lastScale != scale) {
            int width = WIDTH;
            int height = HEIGHT;
            // Read row-major as WIDTH by HEIGHT, so the array must hold at least 96*96 entries.
            int[] pixels = PointerIcon.pixels(scale);
            if (dynamicTexture == null) {
                dynamicTexture = new class_1043(() -> "Atlas player pointer", new class_1011(width, height, true));
                class_310.method_1551().method_1531().method_4616(texture, dynamicTexture);
            }
            class_1011 image = dynamicTexture.method_4525();
            for (int row=0; row < height; row++) {
                for (int col=0; col < width; col++) {
                    image.method_61941(col, row, pixels[row * width + col]);
                }
            }
            dynamicTexture.method_4524();
            lastScale = scale;
        }
        // Offsets of -8 with a 96/6 = 16 pixel size centre the marker on the translated origin, so
        // the rotation pivots on (x, y).
        int left = -8;
        int top = -8;
        int w = WIDTH / 6;
        int h = HEIGHT / 6;
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate((float) x, (float) y).rotate((float) rotation);
        graphics.method_70845(texture, left, top, left + w, top + h, 0.0f, 1.0f, 0.0f, 1.0f);
        graphics.method_51448().popMatrix();
    }

    public static void close() {
        if (dynamicTexture == null) return;
        class_310.method_1551().method_1531().method_4615(texture);
        dynamicTexture = null;
    }
}
