// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { WORLD_SURFACE }

    private Heightmap() {}
}
