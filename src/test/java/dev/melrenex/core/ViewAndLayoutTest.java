/*
 * Checks when a cached raster, keyed by its view and size, still covers a new view or must be
 * redrawn after panning, zooming or rotating. It also checks that MinimapLayout places the minimap
 * in a corner or at a stored custom fraction of the screen.
 */
package dev.melrenex.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ViewAndLayoutTest {
    @Test
    void aRasterIsKeptWhileItCoversTheViewAndTheZoomIsClose() {
        var key = new ViewKey(new MapView(0, 0, 2, 0), 200, 200);
        assertTrue(key.covers(new MapView(0, 0, 2, 0), 200, 200, 1.0));
        assertFalse(key.needsRefresh(new MapView(2, 0, 2, 0), 160, 160));
        assertTrue(key.needsRefresh(new MapView(20, 0, 2, 0), 160, 160), "panned past 88%");
        // 2.6 / 2 = 1.3, which is beyond the allowed 1.25 zoom ratio.
        assertTrue(key.needsRefresh(new MapView(0, 0, 2.6, 0), 100, 100), "zoomed past 1.25");
        assertTrue(key.needsRefresh(new MapView(0, 0, 2, Math.PI / 4), 190, 190), "rotated corners outside");
    }

    @Test
    void cornersAndCustomPositionsPlaceTheMinimap() {
        var settings = new MinimapSettings();
        settings.coordinates = false;
        settings.biome = false;
        settings.corner = 3;
        // With the text lines turned off, corner 3 places the default 148-pixel map 4 pixels from
        // the right and bottom edges: 400 - 4 - 148 = 248.
        var layout = MinimapLayout.calculate(settings, 400, 300, false);
        assertEquals(400 - 4 - 148, layout.left(), 1e-9);
        assertEquals(300 - 4 - 148, layout.top(), 1e-9);

        // The free width is 400 - 8 - 148 = 244, so a left edge of 4 + 61 = 65 is stored as a
        // quarter of that range and read back unchanged.
        MinimapLayout.place(settings, 400, 300, false, 4 + (400 - 8 - 148) * 0.25, 4);
        assertTrue(settings.customPosition);
        var placed = MinimapLayout.calculate(settings, 400, 300, false);
        assertEquals(4 + (400 - 8 - 148) * 0.25, placed.left(), 1e-9);
        assertEquals(4, placed.top(), 1e-9);
    }
}
