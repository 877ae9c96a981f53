// Stand-in for the host (Minecraft, Fabric Loader or Fabric API): only the members the mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public interface ClientStarted { void onClientStarted(Minecraft client); }
    public interface ClientStopping { void onClientStopping(Minecraft client); }

    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(all -> client -> all.forEach(l -> l.onClientStarted(client)));
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(all -> client -> all.forEach(l -> l.onClientStopping(client)));

    private ClientLifecycleEvents() {}
}
