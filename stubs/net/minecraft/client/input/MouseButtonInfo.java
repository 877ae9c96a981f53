// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
