// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The strings of the chosen language over en_us, read from every mod's lang files. */
public final class Language {
    private static Language instance = load("en_us");
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) { this.strings = strings; }

    public static Language load(String code) {
        Map<String, String> strings = new HashMap<>();
        read("en_us", strings);
        if (!code.equals("en_us")) read(code, strings);
        return new Language(strings);
    }

    private static void read(String code, Map<String, String> into) {
        // Reads a single fixed lang folder from the classpath, unlike Minecraft, which merges the
        // language file of every namespace in the loaded resource packs.
        try (InputStream in = Language.class.getResourceAsStream("/assets/atlas_minimap/lang/" + code + ".json")) {
            if (in == null) return;
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(entry -> into.put(entry.getKey(), entry.getValue().getAsString()));
        } catch (Exception error) {
            throw new IllegalStateException("Unreadable language file " + code, error);
        }
    }

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public boolean has(String key) { return strings.containsKey(key); }

    public String getOrDefault(String key) { return strings.getOrDefault(key, key); }
}
