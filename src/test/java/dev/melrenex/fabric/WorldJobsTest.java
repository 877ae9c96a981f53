/*
 * Drives the mod through a host built from stub classes to check its work for each world: start-up
 * reading the properties file and registering one key mapping and the HUD element, joining a save
 * or a server and using a folder named by a hash of that world, block colours sampled into the
 * map, and tile files written during play and read back after rejoining. Each test calls start
 * first, then steers the host with text commands passed to run and reads results through atlas and
 * colorAt.
 */
package dev.melrenex.fabric;

import static org.junit.jupiter.api.Assertions.*;

import dev.melrenex.core.Hashes;
import dev.melrenex.core.QuadModel;
import dev.melrenex.core.Waypoint;
import dev.melrenex.core.WaypointIo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WorldJobsTest extends HostTest {
    /**
     * Expected map colour of grass: the block's sprite colour modulated by its tint, the same
     * combination the water check builds for water.
     */
    private static final int GRASS = QuadModel.modulate(Blocks.GRASS_BLOCK.spriteColor, Blocks.GRASS_BLOCK.tint);

    @Test
    void startLoadsPreferencesAndRegistersTheKeyAndHud() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/atlas-minimap.properties"), "size=200\n");
        start();
        assertEquals(200, atlas.preferences.size);
        // Compares the whole list, so a second registered mapping fails the test as well as a
        // wrong name.
        assertEquals(List.of("key.atlas_minimap.map"), KeyMapping.ALL.stream().map(KeyMapping::getName).toList());
        assertEquals(AtlasClient.id("map"), HudElementRegistry.ELEMENTS.getFirst().id());
    }

    @Test
    void joiningOpensTheWorldsTilesAndReadsItsWaypoints() throws Exception {
        start();
        UUID worldId = UUID.randomUUID();
        Path save = dir.resolve("saves/demo");
        Files.createDirectories(save);
        Files.writeString(save.resolve("atlas-world-id.txt"), worldId.toString());
        // A save's folder key hashes the save's real path together with the id read from
        // atlas-world-id.txt, so that file is written before joining.
        Path root = dir.resolve("atlas-minimap/worlds").resolve(Hashes.localKey(save.toRealPath().toString(), worldId.toString()));
        var home = new Waypoint(UUID.randomUUID(), "Home", "minecraft:overworld", 3, 64, 4, 0xFF0000, Waypoint.WaypointIcon.HOME, true);
        Files.createDirectories(root);
        // Waypoints are written to disk before the join, so the join has to read them rather than
        // start an empty list.
        Files.write(root.resolve("waypoints.atlas-waypoints"), WaypointIo.encode(List.of(home)));

        joinGrassWorld("join world demo");
        assertEquals(List.of(home), atlas.points());
        // A hundred ticks spans the save interval the last test names, so the tile holding the
        // origin, 0_0, must be on disk by then.
        run("tick 100");
        assertTrue(Files.exists(root.resolve("dimensions").resolve(Hashes.shortHash("minecraft:overworld")).resolve("0_0.atlas")));

        run("leave", "tick", "join server Friends play.example:25565");
        joinGrassWorld("tick");
        run("tick 100");
        // Servers are keyed by address and the string default, not by the server's display name;
        // the next assertion checks that no save folder named after it appears.
        Path server = dir.resolve("atlas-minimap/worlds").resolve(Hashes.serverKey("play.example:25565", "default"));
        assertTrue(Files.exists(server.resolve("dimensions").resolve(Hashes.shortHash("minecraft:overworld")).resolve("0_0.atlas")));
        assertFalse(Files.exists(dir.resolve("saves/Friends")));
    }

    @Test
    void surfaceColoursFollowBlocksAndCeilingsMapNothing() throws Exception {
        start();
        run("join world demo", "fill 3 65 3 5 65 5 water");
        joinGrassWorld("tick");
        assertEquals(GRASS, colorAt(0, 0));
        assertEquals(QuadModel.modulate(Blocks.WATER.spriteColor, Blocks.WATER.tint), colorAt(4, 4));

        run("set 10 64 10 sand");
        // Waits instead of asserting at once, since an edit reaches the map only after some ticks.
        tickUntil(() -> colorAt(10, 10) == Blocks.SAND.spriteColor);
        // The neighbouring column keeps grass, so only the edited column was recoloured.
        assertEquals(GRASS, colorAt(11, 10));

        run("dimension the_nether", "fill -5 64 -5 5 64 5 stone", "tick 200");
        assertNotNull(atlas.atlasSession);
        // In the nether the session stays open, yet the origin, covered by the stone filled at y
        // 64, maps to colour 0.
        assertEquals(0, colorAt(0, 0));
    }

    @Test
    void tilesAreSavedEveryHundredTicksAndOnLeavingAndComeBack() throws Exception {
        start();
        joinGrassWorld("join world demo");
        Path tiles;
        try (var worlds = Files.list(dir.resolve("atlas-minimap/worlds"))) {
            tiles = worlds.findFirst().orElseThrow().resolve("dimensions").resolve(Hashes.shortHash("minecraft:overworld"));
        }
        tickUntil(() -> Files.exists(tiles.resolve("-1_-1.atlas")));
        run("set 7 64 7 sand");
        tickUntil(() -> colorAt(7, 7) == Blocks.SAND.spriteColor);
        run("leave", "tick");
        // Back far from the origin, where nothing is mapped over the saved tiles.
        run("join world demo", "tp 5000 80 5000", "tick");
        // After the teleport to 5000, 5000 nothing is mapped near the origin, so non-zero colours
        // there can only come from tiles read back from disk.
        tickUntil(() -> colorAt(7, 7) != 0 && colorAt(-20, -20) != 0);
        // Sand shows that the tile saved on leaving holds the edit made after the first save.
        assertEquals(Blocks.SAND.spriteColor, colorAt(7, 7));
        assertEquals(GRASS, colorAt(-20, -20));
    }
}
