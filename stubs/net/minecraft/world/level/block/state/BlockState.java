// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean is(Block other) { return block == other; }

    /**
     * Only the leaves tag can match here; Minecraft tests membership in any block tag.
     */
    public boolean is(TagKey tag) { return tag == BlockTags.LEAVES && block.leaves; }

    public FluidState getFluidState() { return block.isFluid() ? FluidState.SOURCE : FluidState.EMPTY; }

    public boolean canOcclude() { return block.occludes; }

    public VoxelShape getShape(ClientLevel level, BlockPos pos) { return block.shape; }

    /**
     * Equals getShape here; in Minecraft collision shapes can differ from outline shapes.
     */
    public VoxelShape getCollisionShape(ClientLevel level, BlockPos pos) { return block.shape; }

    public long getSeed(BlockPos pos) {
        return (pos.getX() * 3129871L) ^ (long) pos.getZ() * 116129781L ^ pos.getY();
    }

    @Override
    public String toString() { return block.toString(); }
}
