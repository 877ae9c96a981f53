package dev.melrenex.fabric;

import static org.junit.jupiter.api.Assertions.*;

import dev.melrenex.core.QuadModel;
import dev.melrenex.core.Waypoint;
import dev.melrenex.core.WaypointIo;
import dev.melrenex.fabric.screen.ArrangeScreen;
import dev.melrenex.fabric.screen.ColorScreen;
import dev.melrenex.fabric.screen.MapScreen;
import dev.melrenex.fabric.screen.PlaceEditScreen;
import dev.melrenex.fabric.screen.PlaceListScreen;
import dev.melrenex.fabric.screen.SettingsScreen;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The screens on a 640x400 canvas, with animations off so each click shows at once. */
class ScreenJobsTest extends HostTest {
    private Waypoint home;

    @BeforeEach
    void joinWorld() throws Exception {
        start();
        joinGrassWorld("join world demo");
        atlas.preferences.animations = false;
        home = place("Home", "minecraft:overworld", 16.5, 0.5);
        atlas.addWaypoint(home);
    }

    private static Waypoint place(String name, String dimension, double x, double z) {
        return new Waypoint(UUID.randomUUID(), name, dimension, x, 64, z, 0xFF0000, Waypoint.WaypointIcon.PIN, true);
    }

    private boolean drew(List<String> frame, String suffix) { return frame.stream().anyMatch(line -> line.endsWith(suffix)); }

    private void clear(int characters) throws Exception {
        for (int i = 0; i < characters; i++) run("key backspace");
    }

    @Test
    void minimapShowsTilesTextsAndTheSelectedPlaceOnlyWhenItShould() throws Exception {
        // The first frame starts the raster on a background thread; a later frame draws it.
        tickUntil(() -> game.frame().contains("blit atlas_minimap:dynamic/minimap -59 -59 274 274"));
        List<String> frame = run("frame");
        var texture = game.minecraft.getTextureManager().getTexture(AtlasClient.id("dynamic/minimap")).getPixels();
        int grass = QuadModel.modulate(Blocks.GRASS_BLOCK.spriteColor, Blocks.GRASS_BLOCK.tint);
        assertEquals(grass & 0xFFFFFF, texture.getPixel(texture.getWidth() / 2, texture.getHeight() / 2) & 0xFFFFFF);
        for (String text : List.of(" N", " E", " S", " W", " 0, 80, 0", " plains", " Home", " 16 blocks")) {
            assertTrue(drew(frame, text), text);
        }
        atlas.preferences.enabled = false;
        assertEquals(List.of(), run("frame"));
        atlas.preferences.enabled = true;
        run("key m", "tick");
        assertFalse(run("frame").stream().anyMatch(line -> line.contains("dynamic/minimap")));
    }

    @Test
    void mapScreenPansZoomsCentresSelectsAndAddsPlaces() throws Exception {
        var mine = place("Mine", "minecraft:overworld", -40, 0.5);
        atlas.addWaypoint(mine);
        run("key m", "tick");
        assertInstanceOf(MapScreen.class, screen());
        run("frame", "click 300 100", "drag 340 100", "release 340 100");
        assertTrue(drew(run("frame"), "X -20, Z -108"));

        run("scroll 320 208 1", "frame");
        assertEquals(1.25, atlas.preferences.mapZoom);
        Thread.sleep(600);
        run("tick 3");
        Path file = dir.resolve("config/atlas-minimap.properties");
        tickUntil(() -> Files.exists(file));
        assertTrue(assertDoesNotThrow(() -> Files.readString(file)).contains("mapZoom=1.25"));

        run("key r", "frame");
        assertTrue(drew(run("frame"), "X 16, Z -86"));
        run("click 340 208");
        assertEquals(home.id(), atlas.selectedWaypointId);

        run("click 320 300 1");
        assertInstanceOf(PlaceEditScreen.class, screen());
        List<String> editor = run("frame");
        assertTrue(drew(editor, " 0") && drew(editor, " 74"));
        run("key escape", "key m");
        assertNull(screen());
    }

    @Test
    void placesListSearchesFiltersSelectsDeletesExportsAndImports() throws Exception {
        atlas.addWaypoint(place("Mine", "minecraft:overworld", 5, 5));
        atlas.addWaypoint(place("Nether Hub", "minecraft:the_nether", 1, 1));
        run("key m", "tick", "frame", "click 380 28", "tick");
        assertInstanceOf(PlaceListScreen.class, screen());
        assertTrue(drew(run("frame"), "Home  ·  16 blocks"));

        run("click 100 75", "type mi", "tick");
        List<String> searched = run("frame");
        assertTrue(drew(searched, "Mine  ·  6 blocks"));
        assertFalse(drew(searched, "Home  ·  16 blocks"));
        clear(2);
        run("tick", "click 400 74");
        assertTrue(drew(run("frame"), "Nether Hub  ·  The Nether"));

        run("click 100 114");
        assertEquals(home.id(), atlas.selectedWaypointId);
        run("click 589 114");
        assertEquals(3, atlas.points().size());
        run("click 589 114");
        assertEquals(2, atlas.points().size());

        run("click 574 306");
        tickUntil(() -> game.frame().stream().anyMatch(line -> line.contains("atlas-minimap/exports/atlas-")));
        Path exported;
        try (var files = Files.list(dir.resolve("atlas-minimap/exports"))) {
            exported = files.findFirst().orElseThrow();
        }
        assertEquals(atlas.points(), WaypointIo.decode(Files.readAllBytes(exported)));

        Path other = dir.resolve("other.atlas-waypoints");
        Files.write(other, WaypointIo.encode(List.of(place("Camp", "minecraft:overworld", 9, 9))));
        run("click 100 344", "type " + other, "click 574 342");
        tickUntil(() -> atlas.points().size() == 3);
        assertEquals("Camp", atlas.points().get(2).name());

        run("click 100 344");
        clear(other.toString().length());
        run("type bad\u0000path", "click 574 342");
        assertTrue(drew(run("frame"), "That path is not valid"));
    }

    @Test
    void placeEditorSavesTypedFieldsAndRefusesBadOnes() throws Exception {
        run("key m", "tick", "frame", "click 380 28", "tick", "click 300 306");
        assertInstanceOf(PlaceEditScreen.class, screen());
        clear(9);
        run("click 340 300");
        assertTrue(drew(run("frame"), "Check the name and the coordinates"));
        run("click 200 120", "type Camp", "click 200 172");
        clear(1);
        run("type x", "click 340 300");
        assertInstanceOf(PlaceEditScreen.class, screen());
        run("click 200 172");
        clear(1);
        run("type -7", "click 400 172", "key backspace", "type 12", "click 340 300");
        assertInstanceOf(PlaceListScreen.class, screen());
        Waypoint camp = atlas.points().get(1);
        assertEquals(List.of("Camp", -7.0, 80, 12.0), List.of(camp.name(), camp.x(), camp.y(), camp.z()));
    }

    private void openSettings() throws Exception {
        run("key m", "tick", "frame", "click 470 28", "tick");
        assertInstanceOf(SettingsScreen.class, screen());
    }

    @Test
    void settingsSwitchSectionsChangeValuesRestoreRebindAndSave() throws Exception {
        openSettings();
        run("click 200 115");
        assertFalse(atlas.preferences.enabled);
        run("click 291 200");
        assertEquals(176, atlas.preferences.size);
        run("click 70 370");
        assertEquals(176, atlas.preferences.size);
        run("click 70 370");
        assertEquals(148, atlas.preferences.size);
        assertTrue(atlas.preferences.enabled);
        atlas.preferences.animations = false;

        run("click 76 148", "frame");
        assertTrue(drew(run("frame"), "Arrow colour: #B7D8AC"));
        run("click 250 208", "tick");
        assertInstanceOf(ColorScreen.class, screen());
        run("key escape", "click 76 214", "click 250 208", "key k");
        assertTrue(atlas.mapKey.matches(new KeyEvent('K', 0, 0)));
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("key_key.atlas_minimap.map:75"));

        run("click 76 313", "click 250 159");
        assertTrue(drew(run("frame"), "Saving queued"));
        tickUntil(() -> Files.exists(dir.resolve("config/atlas-minimap.properties")));
        run("click 200 242", "type builds", "click 250 282");
        assertTrue(drew(run("frame"), "Profiles work on servers only"));
    }

    @Test
    void colourScreenAppliesHexSlidersAndSwatches() throws Exception {
        openSettings();
        run("click 76 148", "click 250 208");
        run("click 200 110");
        clear(6);
        run("type 123456");
        assertEquals(0xFF123456, atlas.preferences.playerColor);
        run("type z");
        assertEquals(0xFF123456, atlas.preferences.playerColor);
        EditBox hex = (EditBox) ((Screen) screen()).children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        assertNotEquals(0xFFE8ECE7, hex.getTextColor());
        run("click 326 160");
        assertEquals(0xFFFF3456, atlas.preferences.playerColor);
        assertEquals("FF3456", hex.getValue());
        run("click 140 329");
        assertEquals(0xFFB7D8AC, atlas.preferences.playerColor);
    }

    @Test
    void arrangeDragsResizesInStepsAndResets() throws Exception {
        openSettings();
        run("click 530 340");
        assertInstanceOf(ArrangeScreen.class, screen());
        run("click 50 50", "drag 150 100", "release 150 100");
        assertTrue(atlas.preferences.customPosition);
        assertEquals(0.2, atlas.preferences.positionX, 0.01);
        assertEquals(0.28, atlas.preferences.positionY, 0.01);

        var layout = atlas.hudRenderer.computeLayout(640, 400);
        int right = (int) (layout.left() + layout.width()), bottom = (int) (layout.top() + layout.height());
        run("click " + right + " " + bottom, "drag " + (right + 10) + " " + (bottom + 3), "release 0 0");
        assertEquals(160, atlas.preferences.size);

        run("click 240 372");
        assertFalse(atlas.preferences.customPosition);
        assertEquals(List.of(0, 148), List.of(atlas.preferences.corner, atlas.preferences.size));
    }
}
