// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** options.txt: lang, render distance and one key_NAME:CODE line per key mapping. */
public final class Options {
    private final Path file;
    private final Map<String, String> saved = new HashMap<>();
    public String languageCode;
    public int renderDistance;
    public boolean hideGui;

    /** Reads options.txt once; key codes are looked up in what it held. */
    Options(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (colon > 0) saved.put(line.substring(0, colon), line.substring(colon + 1).trim());
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        languageCode = saved.getOrDefault("lang", "en_us");
        renderDistance = Integer.parseInt(saved.getOrDefault("renderDistance", "4"));
    }

    public int getEffectiveRenderDistance() { return renderDistance; }

    /** The saved key code of a mapping, or its default. */
    public int keyCode(String name, int fallback) {
        try {
            return Integer.parseInt(saved.getOrDefault("key_" + name, String.valueOf(fallback)));
        } catch (NumberFormatException ignored) {
            // A broken line keeps the default.
            return fallback;
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>(List.of("lang:" + languageCode, "renderDistance:" + renderDistance));
        for (KeyMapping mapping : KeyMapping.ALL) lines.add("key_" + mapping.getName() + ":" + mapping.key.value());
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.write(file, lines);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
