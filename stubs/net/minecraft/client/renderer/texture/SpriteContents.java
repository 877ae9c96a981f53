// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import dev.melrenex.fabric.mixin.SpriteContentsAccess;
import it.unimi.dsi.fastutil.ints.IntList;

/** A sprite's own image; it implements the mod's accessor as the loader's mixin would make it. */
public final class SpriteContents implements SpriteContentsAccess {
    private final NativeImage originalImage;

    public SpriteContents(NativeImage image) { originalImage = image; }

    public int width() { return originalImage.getWidth(); }

    public int height() { return originalImage.getHeight(); }

    public IntList getUniqueFrames() { return IntList.of(0); }

    @Override
    public NativeImage atlas$image() { return originalImage; }
}
