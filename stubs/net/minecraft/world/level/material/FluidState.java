// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/** A source block's fluid, or none. */
public record FluidState(boolean isEmpty) {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState SOURCE = new FluidState(false);

    public float getHeight(ClientLevel level, BlockPos pos) { return isEmpty ? 0 : 8.0F / 9.0F; }
}
