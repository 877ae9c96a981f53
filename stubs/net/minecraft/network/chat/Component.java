// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import java.util.Locale;
import net.minecraft.locale.Language;

public interface Component {
    String getString();

    Style getStyle();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }

    /** Fills %s-style slots; components among the arguments are given as their text. */
    static String format(String pattern, Object... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) values[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return String.format(Locale.ROOT, pattern, values);
        } catch (IllegalFormatException error) {
            return pattern;
        }
    }

    static String resolve(String key, Object[] args) { return format(Language.getInstance().getOrDefault(key), args); }
}
