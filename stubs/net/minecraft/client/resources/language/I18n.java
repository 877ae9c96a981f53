// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        return Component.format(Language.getInstance().getOrDefault(key), args);
    }
}
