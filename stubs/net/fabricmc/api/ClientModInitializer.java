// Stand-in for the host (Minecraft, Fabric Loader or Fabric API): only the members the mod calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
