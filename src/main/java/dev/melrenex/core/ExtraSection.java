package dev.melrenex.core;

import java.io.DataInputStream;
import java.io.IOException;

/** The section that version 3 tiles add after the pattern ids: a byte count, then the bytes. */
final class ExtraSection {
    private ExtraSection() {}

    static void read(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > TileCodec.maxBytes) throw new IOException("Invalid extra section size");
        in.skipNBytes(length);
    }
}
