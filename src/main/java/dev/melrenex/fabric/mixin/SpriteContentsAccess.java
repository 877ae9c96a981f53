/*
 * Accessor mixin that exposes the originalImage field of SpriteContents, so other code can read a
 * sprite's source NativeImage.
 */
package dev.melrenex.fabric.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SpriteContentsAccess {
    @Accessor("originalImage")
    NativeImage atlas$image();
}
