/*
 * Builds translated text under the "atlas." key prefix, and human-readable names for dimension and
 * other namespaced ids.
 */
package dev.melrenex.fabric;

import net.minecraft.class_1074;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class Translations {
    private Translations() { }

    public static class_2561 component(String key, Object... args) {
        return class_2561.method_43469("atlas." + key, args);
    }

    public static String format(String key, Object... args) {
        return class_1074.method_4662("atlas." + key, args);
    }

    public static String dimensionLabel(String id) {
        // The three vanilla dimensions use this mod's own keys; any other id goes through
        // localizedId with the "dimension" prefix.
        String dimensionKey = switch (id) {
            case "minecraft:overworld" -> "dimension_overworld";
            case "minecraft:the_nether" -> "dimension_nether";
            case "minecraft:the_end" -> "dimension_end";
            default -> null;
        };
        return dimensionKey == null ? localizedId(id, "dimension") : format(dimensionKey);
    }

    public static String localizedId(String id, String prefix) {
        class_2960 identifier = class_2960.method_12829(id);
        // An id that does not parse is returned unchanged.
        if (identifier == null) return id;
        String key = identifier.method_42093(prefix);
        // Uses the translation when the derived key exists; otherwise it shows the id's path with
        // underscores as spaces, so "mymod:deep_caves" becomes "deep caves".
        return class_2477.method_10517().method_4678(key) ? class_1074.method_4662(key)
                : identifier.method_12832().replace('_', ' ');
    }
}
