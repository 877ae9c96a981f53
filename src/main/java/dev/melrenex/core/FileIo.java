/*
 * Writes bytes to a path, creating any missing parent folders first.
 */
package dev.melrenex.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileIo {
    private FileIo() {}

    /** Creates the parent folders, then writes the bytes. */
    public static void write(Path path, byte[] data) throws IOException {
        // Making the path absolute first gives a bare file name a parent folder too.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.write(path, data);
    }
}
