// Stand-in for the host (Minecraft): only the members the mod calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** ARGB pixels in memory. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // Java zeroes the array, so pixels start as 0 even when clear is false, where the real
        // image leaves that memory unset.
        pixels = new int[width * height];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return pixels[y * width + x]; }

    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) for (int column = x; column < x + w; column++) setPixel(column, row, argb);
    }

    public void writeToFile(Path path) throws IOException {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        if (path.toAbsolutePath().getParent() != null) Files.createDirectories(path.toAbsolutePath().getParent());
        ImageIO.write(image, "png", path.toFile());
    }

    @Override
    public void close() {}
}
