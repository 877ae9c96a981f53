// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling) {}
