/*
 * Adds a default multiplayer server entry for Portuguese game languages, at most once, and tracks
 * this with a marker file holding "2". It reads servers.dat; a null read counts as no file and
 * starts an empty list. It scans the entries with isDefaultServerHost, moves the first visible
 * match to the front, or inserts a new visible entry at the front on first install when no entry
 * matches. When anything changed, it copies the old file to servers.dat_old before writing the new
 * bytes, and it writes the marker either way.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_642;

public final class DefaultServerInstaller {
    private static final String defaultServerHost = "Play.SampleCraft.example";

    private DefaultServerInstaller() {
    }

    public static void addDefaultServer(Path minecraftDirectory, String gameLanguage) throws IOException {
        if (!"pt_br".equals(gameLanguage) && !"pt_pt".equals(gameLanguage)) {
            return;
        }

        // The marker exists after any completed run. If it holds anything other than "2" the run
        // continues, but only reordering can happen, because inserting needs firstInstall.
        Path marker = minecraftDirectory.resolve("config/atlas-minimap-default-servers.txt");
        boolean firstInstall = !Files.exists(marker);
        if (!firstInstall && Files.readString(marker).strip().equals("2")) {
            return;
        }

        Path serversFile = minecraftDirectory.resolve("servers.dat");
        class_2487 document;
        try {
            document = class_2507.method_10633(serversFile);
        } catch (RuntimeException exception) {
            throw new IOException("Unreadable servers.dat; default server was not added", exception);
        }
        class_2499 servers;
        if (document == null) {
            document = new class_2487();
            servers = new class_2499();
            document.method_10566("servers", servers);
        } else {
            servers = document.method_10554("servers").orElseThrow(
                () -> new IOException("Invalid servers.dat: missing server list")
            );
        }

        // preferredServer stays -1 when no visible matching entry exists. unsuppressedExists turns
        // true for any matching entry, hidden or not, which prevents inserting a duplicate.
        int preferredServer = -1;
        boolean unsuppressedExists = false;
        for (int index = 0; index < servers.size(); index++) {
            if (!(servers.method_10534(index) instanceof class_2487 server)) {
                throw new IOException("Invalid servers.dat: non-compound server entry");
            }
            if (isDefaultServerHost(server.method_68564("ip", ""))) {
                unsuppressedExists = true;
                if (preferredServer < 0 && !server.method_68566("hidden", false)) {
                    preferredServer = index;
                }
            }
        }

        boolean changed = false;
        // Index 0 is already first, so only a positive index is moved; for example, a visible
        // match at index 3 is taken out and placed at position 0.
        if (preferredServer > 0) {
            servers.method_68586(0, servers.method_10536(preferredServer));
            changed = true;
        }
        if (!unsuppressedExists && firstInstall) {
            class_2487 defaultServer = new class_642("SampleCraft", defaultServerHost, class_642.class_8678.field_45611).method_2992();
            defaultServer.method_10556("hidden", false);
            servers.method_68586(0, defaultServer);
            changed = true;
        }

        if (changed) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (DataOutputStream stream = new DataOutputStream(output)) {
                class_2507.method_10628(document, stream);
            }
            // The previous bytes are copied before the overwrite so the earlier list can be
            // restored.
            if (Files.exists(serversFile)) {
                FileStore.write(
                    minecraftDirectory.resolve("servers.dat_old"),
                    Files.readAllBytes(serversFile)
                );
            }
            FileStore.write(serversFile, output.toByteArray());
        }

        // Written even when nothing changed, so later calls return at the marker check.
        FileStore.write(marker, "2\n".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isDefaultServerHost(String value) {
        // Example: " Play.SampleCraft.Example.:25565" is lowercased, loses ":25565" (six
        // characters), then loses the trailing dot, and matches. The port is stripped before the
        // dot, so "host:25565." does not match.
        String normalized = value.strip().toLowerCase(Locale.ROOT);
        if (normalized.endsWith(":25565")) {
            normalized = normalized.substring(0, normalized.length() - 6);
        }
        if (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.equals("play.samplecraft.example");
    }
}
