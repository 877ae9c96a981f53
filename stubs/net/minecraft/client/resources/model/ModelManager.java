// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

public final class ModelManager {
    private final BlockStateModelSet blocks = new BlockStateModelSet();
    private final FluidStateModelSet fluids = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() { return blocks; }

    public FluidStateModelSet getFluidStateModelSet() { return fluids; }
}
