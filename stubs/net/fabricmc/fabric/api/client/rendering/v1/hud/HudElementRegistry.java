// Stand-in for the host (Minecraft, Fabric Loader or Fabric API): only the members the mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/** Elements drawn each frame; an element attached before chat is drawn before it. */
public final class HudElementRegistry {
    public record Entry(Identifier id, HudElement element) {}
    public static final List<Entry> ELEMENTS = new ArrayList<>();

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        int index = 0;
        while (index < ELEMENTS.size() && !ELEMENTS.get(index).id().equals(before)) index++;
        ELEMENTS.add(index, new Entry(id, element));
    }
}
