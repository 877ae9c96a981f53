// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Uncompressed named tags: a compound root with an empty name. */
public final class NbtIo {
    private NbtIo() {}

    /** Null when the file does not exist; a broken file throws. */
    public static CompoundTag read(Path path) {
        if (!Files.exists(path)) return null;
        try (var in = new DataInputStream(Files.newInputStream(path))) {
            if (in.readByte() != 10) throw new IOException("Root tag is not a compound");
            in.readUTF();
            return CompoundTag.read(in);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public static void write(CompoundTag root, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        root.write(out);
    }
}
