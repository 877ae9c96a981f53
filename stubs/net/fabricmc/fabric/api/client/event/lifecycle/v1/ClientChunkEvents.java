// Stand-in for the host (Minecraft, Fabric Loader or Fabric API): only the members the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    public interface Load { void onChunkLoad(ClientLevel level, LevelChunk chunk); }
    public interface Unload { void onChunkUnload(ClientLevel level, LevelChunk chunk); }

    public static final Event<Load> CHUNK_LOAD = new Event<>(all -> (level, chunk) -> all.forEach(l -> l.onChunkLoad(level, chunk)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(all -> (level, chunk) -> all.forEach(l -> l.onChunkUnload(level, chunk)));

    private ClientChunkEvents() {}
}
