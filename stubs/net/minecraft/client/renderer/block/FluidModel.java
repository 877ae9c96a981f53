// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;

public record FluidModel(BlockStateModel.Material stillMaterial, BlockTintSource tintSource) {}
