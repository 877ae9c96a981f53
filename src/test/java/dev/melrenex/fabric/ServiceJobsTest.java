/*
 * Runs the client through HostTest and checks the background services end to end. A turned-off
 * preference must reach the properties file on stop and be read back at the next start. A local
 * HTTP server offers a newer or an older version, and the test checks the chat announcement and
 * the map screen's update button. A Portuguese-language game must gain a default server entry only
 * once, or have a matching existing entry moved to the top. Switching the profile on a server must
 * record the choice and open the map folder under the new key.
 */
package dev.melrenex.fabric;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import dev.melrenex.core.Hashes;
import dev.melrenex.fabric.screen.MapScreen;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.MutableComponent;
import org.junit.jupiter.api.Test;

class ServiceJobsTest extends HostTest {
    @Test
    void aChangedPreferenceIsWrittenAndReadAtTheNextStart() throws Exception {
        start();
        joinGrassWorld("join world demo");
        // Opens the map, switches to the settings tab and clicks the enabled switch, then leaves
        // with escape.
        run("key m", "tick", "frame", "click 470 28", "tick", "click 200 115", "key escape");
        assertFalse(atlas.preferences.enabled);
        game.stop();
        assertTrue(Files.readString(dir.resolve("config/atlas-minimap.properties")).contains("enabled=false"));
        // The second start reads the file written by stop, so enabled must still be false.
        start();
        assertFalse(atlas.preferences.enabled);
    }

    @Test
    void aNewerVersionOnTheUpdateServerIsAnnouncedAndOffered() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The value sits in a one-element array so the handler lambda sees each change the loop
        // makes.
        String[] latest = {"9.0.0"};
        server.createContext("/updates.json", exchange -> {
            byte[] body = ("{\"versions\": {\"26.1\": \"" + latest[0] + "\"}, \"downloads\": {\"26.1\": \"https://downloads.example/atlas\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points the update check at the local server, on the port the system chose for port 0.
        System.setProperty("atlas.updatesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/updates.json");
        try {
            // First the server offers a version newer than the installed one, then an older one.
            for (String version : List.of("9.0.0", "0.9.0")) {
                latest[0] = version;
                start();
                joinGrassWorld("join world demo");
                // Gives the background update check time to finish before messages are read.
                run("tick 60");
                var messages = game.minecraft.player.messages;
                run("key m", "tick");
                assertInstanceOf(MapScreen.class, screen());
                boolean offered = run("frame").stream().anyMatch(line -> line.endsWith("Update 9.0.0"));
                if (version.equals("9.0.0")) {
                    assertEquals("Atlas Minimap 9.0.0 is available: download", messages.getFirst().getString());
                    // The second argument of the chat message is the link, and it must open the
                    // advertised download address.
                    var link = (MutableComponent) ((MutableComponent) messages.getFirst()).getArgs()[1];
                    assertEquals(new ClickEvent.OpenUrl(java.net.URI.create("https://downloads.example/atlas")), link.getStyle().clickEvent());
                    assertTrue(offered);
                } else {
                    // An older version produces no chat message and no update button.
                    assertEquals(List.of(), messages);
                    assertFalse(offered);
                }
            }
        } finally {
            server.stop(0);
        }
    }

    private static List<String> hosts(Path servers) {
        // Reads the "ip" of each saved server entry in order, using an empty string when an entry
        // has none.
        ListTag list = NbtIo.read(servers).getList("servers").orElseThrow();
        return list.stream().map(tag -> ((CompoundTag) tag).getStringOr("ip", "")).toList();
    }

    @Test
    void portugueseGameGainsTheDefaultServerOnceOrMovesItUp() throws Exception {
        Files.writeString(dir.resolve("options.txt"), "lang:pt_br\n");
        start();
        Path servers = dir.resolve("servers.dat");
        assertEquals(List.of("mc.exampleserver.example"), hosts(servers));
        // A second start with this marker file present leaves the server list unchanged.
        assertEquals("2", Files.readString(dir.resolve("config/atlas-minimap-default-servers.txt")).strip());
        start();
        assertEquals(List.of("mc.exampleserver.example"), hosts(servers));

        // With the marker gone, the existing list is checked against the default host.
        Files.delete(dir.resolve("config/atlas-minimap-default-servers.txt"));
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        list.add(new ServerData("Mine", "play.example", ServerData.Type.OTHER).write());
        // This entry differs from the default host in case, has a trailing dot and the port 25565.
        // It is still taken as the same server: it is moved to the front with its spelling kept,
        // and no new entry is added.
        list.add(new ServerData("Old", "MC.ExampleServer.example.:25565", ServerData.Type.OTHER).write());
        root.put("servers", list);
        try (var out = new java.io.DataOutputStream(Files.newOutputStream(servers))) {
            NbtIo.write(root, out);
        }
        start();
        assertEquals(List.of("MC.ExampleServer.example.:25565", "play.example"), hosts(servers));
    }

    @Test
    void switchingProfileOnAServerReopensTheMapUnderItsKey() throws Exception {
        start();
        joinGrassWorld("join server Friends play.example");
        // Opens the settings, switches to the profile section and focuses the profile name field.
        run("key m", "tick", "frame", "click 470 28", "tick", "click 76 313", "click 200 242");
        // Erases the seven characters of the current profile name before the new one is typed.
        for (int i = 0; i < 7; i++) run("key backspace");
        run("type builds", "click 250 282");
        assertTrue(run("frame").stream().anyMatch(line -> line.endsWith("Opened profile builds")));
        // The pointer file is named by the server key with an empty profile, and it holds the name
        // of the active profile.
        Path pointer = dir.resolve("atlas-minimap/profiles").resolve(Hashes.serverKey("play.example", "") + ".txt");
        tickUntil(() -> Files.exists(pointer) && "builds".equals(atlas.profile));
        assertEquals("builds", Files.readString(pointer));
        // The new profile's data lives under the server key built with "builds", where a
        // dimensions folder is created.
        Path world = dir.resolve("atlas-minimap/worlds").resolve(Hashes.serverKey("play.example", "builds"));
        tickUntil(() -> Files.exists(world.resolve("dimensions")));
    }
}
