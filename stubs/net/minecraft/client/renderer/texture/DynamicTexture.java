// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public final class DynamicTexture {
    private final NativeImage pixels;
    public int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }

    public void upload() { uploads++; }
}
