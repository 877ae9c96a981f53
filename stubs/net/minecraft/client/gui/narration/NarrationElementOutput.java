// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
