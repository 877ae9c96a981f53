// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.color.block;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockTintSource {
    int colorInWorld(BlockState state, ClientLevel level, BlockPos pos);
}
