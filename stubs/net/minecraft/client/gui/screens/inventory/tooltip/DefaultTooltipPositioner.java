// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

public final class DefaultTooltipPositioner {
    public static final DefaultTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {}
}
