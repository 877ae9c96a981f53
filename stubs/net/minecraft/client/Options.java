// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** options.txt: lang, render distance and one key_NAME:CODE line per key mapping. */
public final class Options {
    private final Path file;
    public String languageCode = "en_us";
    public int renderDistance = 4;
    public boolean hideGui;

    Options(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) for (String line : Files.readAllLines(file)) {
                if (line.startsWith("lang:")) languageCode = line.substring(5).trim();
                if (line.startsWith("renderDistance:")) renderDistance = Integer.parseInt(line.substring(15).trim());
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public int getEffectiveRenderDistance() { return renderDistance; }

    /** The saved key code of a mapping, or its default. */
    public int keyCode(String name, int fallback) {
        try {
            if (Files.exists(file)) for (String line : Files.readAllLines(file)) {
                if (line.startsWith("key_" + name + ":")) return Integer.parseInt(line.substring(name.length() + 5).trim());
            }
        } catch (IOException | NumberFormatException ignored) {
            // A broken line keeps the default.
        }
        return fallback;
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
