/*
 * Checks that WaypointIo encode and decode round-trip a list. Decode refuses bad booleans,
 * repeated entries, a wrong header and oversized input. Merge replaces entries by id where they
 * stand, appends new ones and refuses to go over its size limit.
 */
package dev.melrenex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class WaypointFilesTest {
    private static Waypoint place(String name) {
        return new Waypoint(UUID.randomUUID(), name, "minecraft:overworld", 10.5, 64, -3, 0x123456,
                Waypoint.WaypointIcon.HOME, true);
    }

    private static byte[] text(String body) {
        // Prepends the header line, so a test can feed single record lines to decode.
        return ("ATLAS-WAYPOINTS\t1\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void filesRoundTripAndBadOnesAreRefused() throws IOException {
        var places = List.of(place("Home"), place("Mine"));
        assertEquals(places, WaypointIo.decode(WaypointIo.encode(places)));

        String line = new String(WaypointIo.encode(List.of(places.get(0))), StandardCharsets.UTF_8).split("\n")[1];
        // Only the encoder's own boolean text is accepted; "yes" is refused.
        assertThrows(IOException.class, () -> WaypointIo.decode(text(line.replace("true", "yes"))));
        // The same record twice, with the same id, is refused.
        assertThrows(IOException.class, () -> WaypointIo.decode(text(line + "\n" + line)));
        assertThrows(IOException.class, () -> WaypointIo.decode("WAYPOINTS\n".getBytes(StandardCharsets.UTF_8)));
        // 1025 copies of the record are refused.
        assertThrows(IOException.class, () -> WaypointIo.decode(text(String.join("\n", Collections.nCopies(1025, line)))));
    }

    @Test
    void mergeReplacesInPlaceAppendsNewAndKeepsTheLimit() throws IOException {
        var home = place("Home");
        var mine = place("Mine");
        var renamed = new Waypoint(home.id(), "Base", home.dimension(), 0, 70, 0, 0xFF0000, Waypoint.WaypointIcon.STAR, false);
        var farm = place("Farm");
        // The renamed Home keeps Home's place at the front, Mine keeps its place, and Farm, being
        // new, is added at the end.
        assertEquals(List.of(renamed, mine, farm), WaypointIo.merge(List.of(home, mine), List.of(farm, renamed)));

        var many = new ArrayList<Waypoint>();
        for (int i = 0; i < 1024; i++) many.add(place("P" + i));
        // A list already holding 1024 places cannot take one more through merge.
        assertThrows(IOException.class, () -> WaypointIo.merge(many, List.of(farm)));
    }
}
