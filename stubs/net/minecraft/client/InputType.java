// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client;

public enum InputType {
    MOUSE, KEYBOARD_TAB;

    public boolean isKeyboard() { return this == KEYBOARD_TAB; }
}
