// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.nbt.CompoundTag;

public final class ServerData {
    public enum Type { LAN, REALM, OTHER }

    public final String name;
    public final String ip;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putString("name", name);
        tag.putString("ip", ip);
        return tag;
    }
}
