// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A flat-colour 16x16 sprite that fills its whole (0..1) atlas area. */
public final class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(int color) {
        NativeImage image = new NativeImage(16, 16, false);
        image.fillRect(0, 0, 16, 16, color);
        contents = new SpriteContents(image);
    }

    public SpriteContents contents() { return contents; }

    public float getU0() { return 0; }

    public float getU1() { return 1; }

    public float getV0() { return 0; }

    public float getV1() { return 1; }
}
