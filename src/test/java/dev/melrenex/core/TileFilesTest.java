/*
 * Builds tile files by hand for each TileCodec layout version and checks that decode reads their
 * colours, heights and pattern cells. It also checks that decode refuses a wrong magic, a wrong
 * tile position, an unknown palette id, trailing data and a negative length. The second test saves
 * a dirty tile through TileCache on an AsyncDiskExecutor and loads it into a fresh cache. Because
 * loads and saves finish on another thread, the test polls for the file and for the tile instead
 * of expecting immediate results.
 */
package dev.melrenex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileFilesTest {
    /** A tile file as TileCodec's layout gives it, written field by field. */
    private static byte[] file(int magic, int version, int paletteCount, int id, int extraBytes, boolean trailing)
            throws IOException {
        var raw = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(new GZIPOutputStream(raw))) {
            // The header holds magic, version and the tile position (2, -1), which decode compares
            // against its own arguments.
            out.writeInt(magic); out.writeInt(version); out.writeInt(2); out.writeInt(-1);
            // 4096 entries cover the 64 × 64 columns; only column 5 gets a colour and a height.
            for (int i = 0; i < 4096; i++) out.writeInt(i == 5 ? 0xFF112233 : 0);
            for (int i = 0; i < 4096; i++) out.writeShort(i == 5 ? 70 : 0);
            // Versions 2 and up add a palette count, 64 colours per palette, and a palette id for
            // each column.
            if (version >= 2) {
                out.writeInt(paletteCount);
                for (int p = 0; p < paletteCount; p++) for (int c = 0; c < 64; c++) out.writeInt(0xFF000000 | c);
                for (int i = 0; i < 4096; i++) out.writeShort(i == 5 ? id : 0);
            }
            // Version 3 adds a block of extra bytes, prefixed with its length.
            if (version == 3) { out.writeInt(extraBytes); out.write(new byte[Math.max(0, extraBytes)]); }
            if (trailing) out.writeByte(1);
        }
        return raw.toByteArray();
    }

    @Test
    void everyVersionReadsBackAndBrokenFilesAreRefused() throws IOException {
        for (int version = 1; version <= 3; version++) {
            // With one palette, id 1 selects it, while version 1 writes no palette section and so
            // passes id 0.
            Tile tile = TileCodec.decode(file(0x41544C53, version, 1, version == 1 ? 0 : 1, 7, false), 2, -1);
            assertEquals(0xFF112233, tile.color(5));
            assertEquals(70, tile.height(5));
            // Palette cell c holds 0xFF000000 | c. Detail (1, 1) is cell 1 × 8 + 1 = 9, so
            // versions 2 and 3 expect 0xFF000009. Version 1 has no pattern, so the column colour
            // is returned instead.
            assertEquals(version == 1 ? 0xFF112233 : 0xFF000000 | 9, tile.detail(5, 1, 1));
        }
        var written = new Tile(2, -1);
        // Block (130, -60) lies in tile (2, -1), because floorDiv(130, 64) = 2 and floorDiv(-60,
        // 64) = -1.
        written.setPattern(130, -60, 64, new Palette(Arrays.stream(new int[64]).map(i -> 0xFF445566).toArray()));
        assertEquals(0xFF445566, TileCodec.decode(TileCodec.encode(written.toSnapshot()), 2, -1).detail(Tile.index(130, -60), 3, 3));

        // The magic value differs from the valid files above.
        assertThrows(IOException.class, () -> TileCodec.decode(file(0x41544C54, 2, 0, 0, 0, false), 2, -1));
        // The file is valid, but decode is asked for tile x 3 while the header says 2.
        assertThrows(IOException.class, () -> TileCodec.decode(file(0x41544C53, 2, 0, 0, 0, false), 3, -1));
        // Id 2 refers to a palette that the count of one does not provide.
        assertThrows(IOException.class, () -> TileCodec.decode(file(0x41544C53, 2, 1, 2, 0, false), 2, -1));
        // A single byte after the last field makes decode refuse the file.
        assertThrows(IOException.class, () -> TileCodec.decode(file(0x41544C53, 2, 1, 1, 0, true), 2, -1));
        // A negative extra-block length is refused.
        assertThrows(IOException.class, () -> TileCodec.decode(file(0x41544C53, 3, 0, 0, -4, false), 2, -1));
    }

    /**
     * Waits up to 500 rounds of 5 ms each for the tile to become resident. Each round drains
     * completions first, so finished background loads become visible to getTile.
     */
    private static Tile await(TileCache cache, int tileX, int tileZ) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            cache.drainCompletions();
            Tile tile = cache.getTile(tileX, tileZ);
            if (tile != null) return tile;
            Thread.sleep(5);
        }
        throw new AssertionError("tile never became resident");
    }

    @Test
    void aDirtyTileIsSavedAndLoadedByTheNextCache(@TempDir Path folder) throws Exception {
        try (var executor = new AsyncDiskExecutor()) {
            var cache = new TileCache(folder, executor, 64);
            await(cache, -1, 0);
            // Block (-3, 10) falls in tile (-1, 0), and setColor returns true only once that tile
            // is resident.
            assertTrue(cache.setColor(-3, 10, 65, 0x00ABCDEF));
            // saveDirty writes in the background, so the test waits for "-1_0.atlas" to appear
            // before using it.
            cache.saveDirty();
            Path file = folder.resolve("-1_0.atlas");
            for (int i = 0; i < 500 && !Files.exists(file); i++) Thread.sleep(5);
            assertTrue(Files.exists(file));

            var next = new TileCache(folder, executor, 64);
            // Before the tile has loaded, setColor is refused. The loaded tile still holds 65 and
            // 0xFFABCDEF, which shows the refused write was not applied.
            assertFalse(next.setColor(-3, 10, 66, 0x00123456), "a tile still on disk takes no colour");
            Tile loaded = await(next, -1, 0);
            assertEquals(0xFFABCDEF, loaded.color(Tile.index(-3, 10)));
            assertEquals(65, loaded.height(Tile.index(-3, 10)));
        }
    }
}
