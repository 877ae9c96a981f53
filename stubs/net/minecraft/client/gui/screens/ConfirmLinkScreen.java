// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.gui.screens;

import java.net.URI;

/** There is no browser: the link is printed. */
public final class ConfirmLinkScreen {
    private ConfirmLinkScreen() {}

    public static void confirmLinkNow(Screen parent, URI uri) { System.out.println("open link: " + uri); }
}
