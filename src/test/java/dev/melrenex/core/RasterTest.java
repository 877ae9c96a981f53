/*
 * Renders a single hand-filled tile through MinimapRasterizer into a 16×16 buffer. The test then
 * checks which colour lands on which pixel: set colours, unexplored gaps, shading from a height
 * step, grid darkening and pattern cells when zoomed in.
 */
package dev.melrenex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RasterTest {
    private static int[] render(Map<Long, Tile> tiles, double pixelsPerBlock, boolean grid) {
        // Centred on block corner (8, 8): at one pixel a block, pixel (x, y) shows block (x, y).
        int[] out = new int[16 * 16];
        MinimapRasterizer.render(out, 16, 16, new MapView(8, 8, pixelsPerBlock, 0), tiles, false, grid, 1.0);
        return out;
    }

    @Test
    void tileColoursLandOnTheirPixelsWithShadeUnexploredAndGrid() {
        var tile = new Tile(0, 0);
        // Colours are set without alpha but come out with a 0xFF alpha byte.
        tile.setColor(5, 6, 64, 0x336699);
        tile.setColor(7, 5, 64, 0x336699);
        // Block (7, 6) sits at height 70, while its northern neighbour (7, 5) sits at 64, so (7,
        // 6) is shaded lighter.
        tile.setColor(7, 6, 70, 0x336699);
        tile.setColor(0, 6, 64, 0x336699);
        int[] checker = new int[64];
        // Even cells are red and odd cells are blue, across the 64 cells of an 8×8 pattern.
        Arrays.setAll(checker, i -> i % 2 == 0 ? 0xFFFF0000 : 0xFF0000FF);
        var patch = new Palette(checker);
        tile.setPattern(9, 9, 64, patch);
        var tiles = Map.of(Tile.key(0, 0), tile);

        int[] out = render(tiles, 1, false);
        assertEquals(0xFF336699, out[6 * 16 + 5]);
        // Block (3, 3) was never set, so it renders as RasterScratch.UNEXPLORED.
        assertEquals(RasterScratch.UNEXPLORED, out[3 * 16 + 3]);
        assertTrue((out[6 * 16 + 7] & 0xFF) > 0x99, "a step up from the north is lighter");
        // At one pixel per block, a patterned block shows only its palette's base colour.
        assertEquals(patch.baseColor(), out[9 * 16 + 9]);
        assertEquals(0xFF336699, out[6 * 16]);

        int[] gridded = render(tiles, 1, true);
        // With the grid on, the pixel at x 0 is blended 25% toward black, while (5, 6) is left
        // unchanged.
        assertEquals(ColorMath.blend(0xFF336699, 0xFF000000, 0.25), gridded[6 * 16]);
        assertEquals(0xFF336699, gridded[6 * 16 + 5]);

        // At 8 pixels a block, block (9, 9) spans pixels 8..15 and shows the patch's 8x8 cells.
        int[] close = new int[16 * 16];
        MinimapRasterizer.render(close, 16, 16, new MapView(9, 9, 8, 0), tiles, false, false, 1.0);
        // Pixel (8, 8) shows pattern cell 0, which is red, and pixel (9, 8) shows cell 1, which is
        // blue.
        assertEquals(0xFFFF0000, close[8 * 16 + 8]);
        assertEquals(0xFF0000FF, close[8 * 16 + 9]);
    }
}
