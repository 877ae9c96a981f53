// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.core;

/**
 * Lacks equals and hashCode, so equal coordinates compare unequal, unlike Minecraft.
 */
public class BlockPos {
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public BlockPos below() { return new BlockPos(x, y - 1, z); }

    public static final class MutableBlockPos extends BlockPos {
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos setY(int y) {
            this.y = y;
            return this;
        }
    }
}
