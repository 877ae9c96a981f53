// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.tags;

public final class BlockTags {
    public static final TagKey LEAVES = new TagKey("leaves");

    private BlockTags() {}
}
