// Stand-in for the host (Minecraft, Fabric Loader or Fabric API): only the members the mod calls.
package net.fabricmc.loader.api;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import net.fabricmc.loader.impl.ClassPathMixinService;

/** Game and config folders under the game directory; the mod's version from fabric.mod.json. */
public final class FabricLoader {
    public interface Version { String getFriendlyString(); }
    public record Metadata(Version getVersion) {}
    public record ModContainer(Metadata getMetadata) {}

    public static final String GAME_VERSION = "26.1";
    private static FabricLoader instance;
    private final Path gameDir;

    private FabricLoader(Path gameDir) { this.gameDir = gameDir; }

    /** Also applies the mod's mixins, before the game is built. */
    public static void start(Path gameDir) {
        instance = new FabricLoader(gameDir.toAbsolutePath());
        ClassPathMixinService.applyMixins(modJson().getAsJsonArray("mixins"));
    }

    public static FabricLoader getInstance() { return instance; }

    public Path getGameDir() { return gameDir; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /**
     * Only minecraft, with a fixed version, and the single mod in fabric.mod.json are found; real
     * Fabric Loader returns a container for every loaded mod.
     */
    public Optional<ModContainer> getModContainer(String id) {
        if (id.equals("minecraft")) return Optional.of(new ModContainer(new Metadata(() -> GAME_VERSION)));
        var json = modJson();
        if (!json.get("id").getAsString().equals(id)) return Optional.empty();
        String version = json.get("version").getAsString();
        return Optional.of(new ModContainer(new Metadata(() -> version)));
    }

    private static final com.google.gson.JsonObject MOD_JSON = readModJson();

    public static com.google.gson.JsonObject modJson() { return MOD_JSON; }

    private static com.google.gson.JsonObject readModJson() {
        try (InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
