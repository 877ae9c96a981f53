/*
 * Mixin on ClientLevel that reports each block change to the client's chunk tracker along with the
 * level and position. Both injections run at the tail of their target methods, and they skip
 * reporting while AtlasClient.instance is null.
 */
package dev.melrenex.fabric.mixin;

import dev.melrenex.fabric.AtlasClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientSurfaceUpdates {
    @Inject(method = "setBlocksDirty", at = @At("TAIL"))
    private void atlas$surfaceChanged(BlockPos pos, BlockState state, BlockState newState, CallbackInfo info) {
        // Casting through Object lets this mixin class pass itself as the ClientLevel it is merged
        // into.
        if (AtlasClient.instance != null) AtlasClient.instance.chunkTracker.blockChanged((ClientLevel) (Object) this, pos);
    }

    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void atlas$serverSurfaceChanged(BlockPos pos, BlockState state, BlockState newState, int flags, CallbackInfo info) {
        if (AtlasClient.instance != null) AtlasClient.instance.chunkTracker.blockChanged((ClientLevel) (Object) this, pos);
    }
}
