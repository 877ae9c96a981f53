/*
 * Serializes a tile snapshot to gzip-compressed binary data and reads it back, checking the
 * header, the tile coordinates, the sizes and any trailing bytes. encode always writes format
 * version 2: magic, version, x and z, then the color and height grids, the palette count and
 * cells, and the pattern ids. decode accepts versions 1 to 3. It reads the palette and ids only
 * from version 2 on, and for version 3 it hands the extra section to ExtraSection.read. load
 * returns a fresh two-argument Tile when the file is absent.
 */
package dev.melrenex.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class TileCodec {
    // ASCII "ATLS"
    private static final int magic = 0x41544C53;
    /**
     * Limit on compressed input size, checked against the file size in load and against the byte
     * array in decode.
     */
    public static final int maxBytes = 16_000_000;
    private TileCodec() {}

    public static byte[] encode(Tile.TileSnapshot t) throws IOException {
        var raw = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(new GZIPOutputStream(raw))) {
            out.writeInt(magic); out.writeInt(2); out.writeInt(t.x()); out.writeInt(t.z());
            // Field order here must match the read order in decode exactly, because the stream
            // carries no field tags.
            for (int v : t.colors()) out.writeInt(v);
            for (short v : t.heights()) out.writeShort(v);
            out.writeInt(t.palette().size());
            for (var p : t.palette()) for (int c = 0; c < Palette.AREA; c++) out.writeInt(p.cell(c));
            for (short v : t.patternIds()) out.writeShort(v);
        }
        // The array is taken only after the try block closes the stream, so the gzip trailer has
        // already been written.
        return raw.toByteArray();
    }

    public static Tile decode(byte[] bytes, int x, int z) throws IOException {
        if (bytes.length > maxBytes) throw new IOException("Tile exceeds size limit");
        try (var in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            if (in.readInt() != magic) throw new IOException("Invalid tile header");
            int version = in.readInt();
            // The stored coordinates must equal the requested ones, so data saved for another tile
            // is rejected.
            if (version < 1 || version > 3 || in.readInt() != x || in.readInt() != z) throw new IOException("Invalid tile header");
            var colors = new int[Tile.TILE_AREA]; var heights = new short[Tile.TILE_AREA];
            for (int i = 0; i < colors.length; i++) colors[i] = in.readInt();
            for (int i = 0; i < heights.length; i++) heights[i] = in.readShort();
            List<Palette> palette = new ArrayList<>();
            var ids = new short[Tile.TILE_AREA];
            // Surface palette and pattern ids exist from version 2 on
            if (version >= 2) {
                int count = in.readInt();
                // Bounds the palette count read from the stream before any allocation is done for
                // it.
                if (count < 0 || count > 4096) throw new IOException("Invalid surface palette size");
                for (int i = 0; i < count; i++) {
                    var cells = new int[Palette.AREA];
                    for (int cell = 0; cell < cells.length; cell++) cells[cell] = in.readInt();
                    palette.add(new Palette(cells));
                }
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = in.readShort();
                    // Ids are read as unsigned, so a stored -1 becomes 65535 and fails; with count
                    // 3, an id of 4 is rejected.
                    if (Short.toUnsignedInt(ids[i]) > count) throw new IOException("Invalid surface palette index");
                }
            }
            if (version == 3) ExtraSection.read(in);
            // One more read must hit end of stream, so bytes after the last field are rejected.
            if (in.read() != -1) throw new IOException("Trailing tile data");
            return new Tile(x, z, colors, heights, ids, palette);
        }
    }

    public static Tile load(Path path, int x, int z) throws IOException {
        if (!Files.exists(path)) return new Tile(x, z);
        if (Files.size(path) > maxBytes) throw new IOException("Tile exceeds size limit");
        return decode(Files.readAllBytes(path), x, z);
    }
}
