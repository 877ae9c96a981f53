/*
 * Checks a JSON update feed for a newer mod release for the running game version. checkForUpdate
 * runs fetchUpdate on its own daemon thread and returns a future. fetchUpdate downloads the feed
 * and passes the body to parseUpdate, which picks the latest version and download link and leaves
 * the comparison to UpdateChecker.check. Any failure along the way yields null.
 */
package dev.melrenex.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.melrenex.core.UpdateChecker;
import dev.melrenex.core.UpdateChecker.UpdateInfo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

public final class UpdateLookup {
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    private UpdateLookup() {}

    public static CompletableFuture<UpdateInfo> checkForUpdate(String current, String gameVersion, Logger logger) {
        // Missing or blank versions complete with null at once, without starting a thread.
        if (current == null || current.isBlank() || gameVersion == null || gameVersion.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        // The executor starts a new daemon thread for each task, so a pending check does not keep
        // the JVM running.
        return CompletableFuture.supplyAsync(() -> fetchUpdate(current, gameVersion, logger), runnable -> {
            Thread thread = new Thread(runnable, "Atlas-Update-Check");
            thread.setDaemon(true);
            thread.start();
        });
    }

    private static UpdateInfo fetchUpdate(String current, String gameVersion, Logger logger) {
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(4))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()) {
            // The feed address can be replaced through the atlas.updatesUrl system property.
            HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(System.getProperty("atlas.updatesUrl", "https://updates.example/atlas/updates.json")))
                    .timeout(Duration.ofSeconds(5))
                    .header("Accept", "application/json")
                    .header("User-Agent", "Atlas-Minimap/" + current + " (Minecraft " + gameVersion + ")")
                    .GET()
                    .build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any status other than 200, or a body larger than 64 KiB, yields null.
            if (response.statusCode() != 200 || response.body().length > MAX_RESPONSE_BYTES) {
                logger.debug("Atlas update check skipped (HTTP {}, {} bytes)",
                        response.statusCode(), response.body().length);
                return null;
            }
            return parseUpdate(new String(response.body(), StandardCharsets.UTF_8), current, gameVersion);
        } catch (Exception exception) {
            logger.debug("Atlas update check unavailable: {}", exception.toString());
            return null;
        }
    }

    /**
     * Expects an object whose "versions" maps game versions to latest release strings and whose
     * optional "downloads" maps them to links. With {"versions":{"1.21":"2.0"}} and game version
     * 1.21, the latest is 2.0, and the link falls back to "homepage", or to null when that key is
     * absent.
     */
    public static UpdateInfo parseUpdate(String json, String current, String gameVersion) {
        if (json == null || json.isBlank()) return null;
        // Malformed JSON throws here; fetchUpdate catches the exception.
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) return null;
        JsonObject root = parsed.getAsJsonObject();
        String homepage = getString(root, "homepage");
        JsonObject versions = getObject(root, "versions");
        if (versions == null) return null;
        String latest = getString(versions, gameVersion);
        if (latest == null) return null;
        JsonObject downloads = getObject(root, "downloads");
        String url = downloads != null ? getString(downloads, gameVersion) : null;
        return UpdateChecker.check(current, latest, url != null ? url : homepage);
    }

    private static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        // Only JSON strings are returned; numbers, arrays and nulls count as missing.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : null;
    }

    private static JsonObject getObject(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
