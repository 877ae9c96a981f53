/*
 * Checks that MinimapSettings survives bad input and round-trips through its own serialize output.
 * It also checks UpdateChecker's version ordering, and which download link check returns for https
 * and http sources.
 */
package dev.melrenex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesAndVersionsTest {
    @Test
    void loadClampsKeepsDefaultsOnBadValuesAndReadsBackWhatItWrites(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("atlas-minimap.properties");
        // Each value here is out of range, unparsable or not a boolean, so each one exercises a
        // separate fallback path in load.
        Files.writeString(file, "size=999\nzoom=abc\ngrid=yes\ncircular=TRUE\naccent=255\n");
        var settings = MinimapSettings.load(file);
        // A size of 999 is clamped down to 256, while the unparsable zoom keeps its 1.25 default.
        assertEquals(256, settings.size);
        assertEquals(1.25, settings.zoom);
        // Only the text "true", in any case, turns a flag on: "yes" leaves grid false, and "TRUE"
        // turns circular on.
        assertFalse(settings.grid);
        assertTrue(settings.circular);
        assertEquals(settings.accent, settings.playerColor);
        // The accent value 255 (0x0000FF) is read back with a full alpha byte added.
        assertEquals(0xFF0000FF, settings.accent);

        settings.opacity = 0.5;
        settings.compassColor = 0xFF102030;
        // The second load reads the file that serialize just wrote, so the changed and clamped
        // values must survive the round trip.
        Files.write(file, settings.serialize());
        var again = MinimapSettings.load(file);
        assertEquals(0.5, again.opacity);
        assertEquals(0xFF102030, again.compassColor);
        assertEquals(256, again.size);
    }

    @Test
    void newerVersionsAndSafeLinks() {
        // A leading "v" is accepted, and parts compare as numbers, so 10 beats 2.
        assertTrue(UpdateChecker.isNewer("1.2.0", "v1.10"));
        // A release outranks its own rc builds, and the rc numbers compare as numbers, so rc.10
        // beats rc.2.
        assertTrue(UpdateChecker.isNewer("1.2.0-rc.2", "1.2.0"));
        assertTrue(UpdateChecker.isNewer("1.2.0-rc.2", "1.2.0-rc.10"));
        assertFalse(UpdateChecker.isNewer("1.2.0", "1.2.0-rc.9"));
        // "1.2" ranks equal to "1.2.0", not newer.
        assertFalse(UpdateChecker.isNewer("1.2.0", "1.2"));
        // A version with an empty part is never treated as newer.
        assertFalse(UpdateChecker.isNewer("1.2.0", "1..3"));
        assertNull(UpdateChecker.check("2.0", "1.9", "https://a.example/x"));
        assertEquals("https://a.example/x", UpdateChecker.check("1.0", "2.0", "https://a.example/x").url());
        // An http link is not passed through; check returns UpdateChecker.downloadUrl in its
        // place.
        assertEquals(UpdateChecker.downloadUrl, UpdateChecker.check("1.0", "2.0", "http://a.example/x").url());
    }
}
