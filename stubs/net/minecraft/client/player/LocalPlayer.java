// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class LocalPlayer {
    public double x;
    public double y;
    public double z;
    public float yRot;
    public final List<Component> messages = new ArrayList<>();

    public LocalPlayer(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public float getYRot() { return yRot; }

    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }

    /**
     * Ignores the partial tick and returns the current position, unlike Minecraft, which
     * interpolates from the previous tick's position.
     */
    public Vec3 getPosition(float partialTick) { return new Vec3(x, y, z); }

    /** Chat: kept and printed by the host. */
    public void sendSystemMessage(Component message) {
        messages.add(message);
        System.out.println("chat: " + message.getString());
    }
}
