// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block of the stand-in world: its shape, whether it occludes, whether it is leaves, the colour
 * of its flat 16x16 top sprite, the height of its one upward face and its tint (-1 for none).
 */
public class Block {
    public final String name;
    public final VoxelShape shape;
    public final boolean occludes;
    public final boolean leaves;
    public final int spriteColor;
    public final double topHeight;
    public final int tint;
    private final BlockState state;

    public Block(String name, VoxelShape shape, boolean occludes, boolean leaves, int spriteColor, double topHeight, int tint) {
        this.name = name;
        this.shape = shape;
        this.occludes = occludes;
        this.leaves = leaves;
        this.spriteColor = spriteColor;
        this.topHeight = topHeight;
        this.tint = tint;
        state = new BlockState(this);
    }

    public BlockState defaultBlockState() { return state; }

    public boolean isFluid() { return false; }

    public static boolean isShapeFullBlock(VoxelShape shape) { return Shapes.coversBlock(shape); }

    @Override
    public String toString() { return "minecraft:" + name; }
}
