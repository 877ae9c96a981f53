// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.tags;

public record TagKey(String name) {}
