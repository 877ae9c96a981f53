// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.network.chat;

/**
 * Holds only colour, underline, click and hover, unlike Minecraft's fuller style.
 */
public record Style(Integer color, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, null, null);

    public Style withColor(int rgb) { return new Style(rgb, underlined, clickEvent, hoverEvent); }

    public Style withUnderlined(boolean value) { return new Style(color, value, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent event) { return new Style(color, underlined, event, hoverEvent); }

    public Style withHoverEvent(HoverEvent event) { return new Style(color, underlined, clickEvent, event); }
}
