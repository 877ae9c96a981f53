// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client;

public final class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }

    public String getClipboard() { return clipboard; }
}
