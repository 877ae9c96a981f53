// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.resources;

public record ResourceKey(Identifier identifier) {}
