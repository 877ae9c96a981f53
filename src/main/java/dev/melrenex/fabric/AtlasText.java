package dev.melrenex.fabric;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * Resolves user-facing text through the game's own localization: mod strings go
 * through {@code atlas.*} keys and identifiers through Minecraft's own language
 * keys, falling back to the identifier's path when no translation exists.
 */
public final class AtlasText {
    private AtlasText() {}

    public static MutableComponent translatable(String key, Object... args) {
        return Component.translatable("atlas." + key, args);
    }

    public static String translate(String key, Object... args) {
        return I18n.get("atlas." + key, args);
    }

    /**
     * The three vanilla dimensions use the mod's own keys. Any other id goes through the
     * "dimension" language key.
     */
    public static String dimensionName(String id) {
        String known = switch (id) {
            case "minecraft:overworld" -> "dimension_overworld";
            case "minecraft:the_nether" -> "dimension_nether";
            case "minecraft:the_end" -> "dimension_end";
            default -> null;
        };
        return known == null ? translateId(id, "dimension") : translate(known);
    }

    /**
     * An unparsable id is returned unchanged. Without a translation, the path is shown with
     * underscores as spaces: "my_mod:deep_caves" becomes "deep caves".
     */
    public static String translateId(String id, String registryKey) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) return id;
        String key = identifier.toLanguageKey(registryKey);
        return Language.getInstance().has(key) ? I18n.get(key) : identifier.getPath().replace('_', ' ');
    }
}
