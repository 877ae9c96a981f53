// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import it.unimi.dsi.fastutil.ints.IntList;

/** A sprite's own image; the mod's accessor mixin reads it. */
public class SpriteContents {
    private final NativeImage originalImage;

    public SpriteContents(NativeImage image) { originalImage = image; }

    public int width() { return originalImage.getWidth(); }

    public int height() { return originalImage.getHeight(); }

    public IntList getUniqueFrames() { return IntList.of(0); }
}
