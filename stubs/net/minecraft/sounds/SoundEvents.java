// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent SPYGLASS_USE = new SoundEvent("item.spyglass.use");

    private SoundEvents() {}
}
