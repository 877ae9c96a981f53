// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.util;

/** One laid-out line of text. */
public record FormattedCharSequence(String text) {}
