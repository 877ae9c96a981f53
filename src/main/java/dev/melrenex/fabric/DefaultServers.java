/*
 * Runs at client start, only for pt_br and pt_pt, to put one server entry first in servers.dat. A
 * marker file in the config folder records the run; the content "2" makes later calls return
 * early. It reads the NBT list and moves the first visible matching entry to index 0. When no
 * entry matches and no marker existed, it inserts a new entry at the top. The old file is copied
 * to servers.dat_old before any rewrite, and errors reach the caller as IOException.
 */
package dev.melrenex.fabric;

import dev.melrenex.core.FileIo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

public final class DefaultServers {
    private static final String DEFAULT_HOST = "mc.exampleserver.example";

    private DefaultServers() {}

    public static void addDefaultServer(Path gameDirectory, String languageCode)
            throws IOException {
        // Other languages return before any file is read or written, marker included.
        if (!"pt_br".equals(languageCode) && !"pt_pt".equals(languageCode)) return;
        Path marker = gameDirectory.resolve("config/atlas-minimap-default-servers.txt");
        // A marker with other content lets the method continue, but previouslyChecked then blocks
        // adding a new entry.
        boolean previouslyChecked = Files.exists(marker);
        if (previouslyChecked && Files.readString(marker).strip().equals("2")) return;

        Path dataPath = gameDirectory.resolve("servers.dat");
        CompoundTag root;
        try {
            // Runtime read errors become IOException so the caller logs them and nothing is
            // written; a null result is handled below as a fresh list.
            root = NbtIo.read(dataPath);
        } catch (RuntimeException error) {
            throw new IOException("Unreadable servers.dat; default server was not added", error);
        }
        ListTag servers;
        if (root == null) {
            root = new CompoundTag();
            servers = new ListTag();
            root.put("servers", servers);
        } else {
            // An existing root without a server list aborts instead of getting a new one.
            servers = root.getList("servers")
                    .orElseThrow(() -> new IOException("Invalid servers.dat: missing server list"));
        }

        int existing = -1;
        boolean isKnown = false;
        for (int i = 0; i < servers.size(); i++) {
            // Any non-compound entry aborts the whole run before anything is written.
            if (!(servers.get(i) instanceof CompoundTag entry)) {
                throw new IOException("Invalid servers.dat: non-compound server entry");
            }
            if (isDefaultHost(entry.getStringOr("ip", ""))) {
                isKnown = true;
                // Hidden matches count as known but are never moved; only the first visible match
                // is.
                if (existing < 0 && !entry.getBooleanOr("hidden", false)) existing = i;
            }
        }
        // A match at index 0 means no change; one at index 3 moves to 0 and shifts entries 0 to 2
        // down.
        if (existing > 0) servers.add(0, servers.remove(existing));
        boolean changed = existing > 0;
        // A user who removed the entry after an earlier run does not get it back, because the
        // marker exists.
        if (!isKnown && !previouslyChecked) {
            ServerData defaultServer = new ServerData("ExampleServer", DEFAULT_HOST, ServerData.Type.OTHER);
            CompoundTag serverTag = defaultServer.write();
            serverTag.putBoolean("hidden", false);
            servers.add(0, serverTag);
            changed = true;
        }
        // Without a change servers.dat is left alone, but the marker below is still written.
        if (changed) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(raw)) {
                NbtIo.write(root, output);
            }
            if (Files.exists(dataPath)) {
                FileIo.write(gameDirectory.resolve("servers.dat_old"), Files.readAllBytes(dataPath));
            }
            FileIo.write(dataPath, raw.toByteArray());
        }
        // Written on every path that gets here, so the next start returns at the marker check.
        FileIo.write(marker, "2\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Trims, lowercases, then strips a default :25565 port and a trailing dot. For example "
     * MC.ExampleServer.Example.:25565 " matches, while the same host with port 25566 does not.
     */
    private static boolean isDefaultHost(String value) {
        String host = value.strip().toLowerCase(Locale.ROOT);
        if (host.endsWith(":25565")) host = host.substring(0, host.length() - 6);
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host.equals(DEFAULT_HOST.toLowerCase(Locale.ROOT));
    }
}
