// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.sounds;

public record SoundEvent(String name) {}
