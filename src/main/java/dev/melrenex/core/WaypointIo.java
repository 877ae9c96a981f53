/*
 * Converts waypoint lists to and from UTF-8 text: a header line, then one tab-separated line of
 * nine fields per waypoint. decode turns every parse or constructor failure into an IOException.
 * merge combines lists by id under the same count limit.
 */
package dev.melrenex.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public final class WaypointIo {
    public static final int maxWaypoints = 1_024;
    public static final int maxImportBytes = 512 * 1024;

    private WaypointIo() {}

    public static byte[] encode(List<Waypoint> waypoints) {
        if (waypoints.size() > maxWaypoints) throw new IllegalArgumentException("Waypoint limit");
        var out = new StringBuilder("ATLAS-WAYPOINTS\t1\n");
        for (var w : waypoints) {
            out.append(w.id()).append('\t').append(w.name()).append('\t').append(w.dimension()).append('\t')
                    .append(w.x()).append('\t').append(w.y()).append('\t').append(w.z()).append('\t')
                    .append(Integer.toHexString(w.color() & 0xffffff)).append('\t').append(w.icon()).append('\t')
                    .append(w.visible()).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static List<Waypoint> decode(byte[] bytes) throws IOException {
        if (bytes.length > maxImportBytes) throw new IOException("Import exceeds 512 KiB");
        // Splitting drops trailing empty strings, so a final newline is harmless, and input made
        // only of line breaks yields no lines.
        var lines = new String(bytes, StandardCharsets.UTF_8).split("\\R");
        if (lines.length == 0 || !lines[0].equals("ATLAS-WAYPOINTS\t1")) throw new IOException("Unsupported waypoint format");
        // Allows the header plus at most 1024 data lines.
        if (lines.length > maxWaypoints + 1) throw new IOException("Maximum 1024 waypoints");
        var result = new ArrayList<Waypoint>();
        var ids = new HashSet<UUID>();
        try {
            for (int i = 1; i < lines.length; i++) {
                // The -1 limit keeps empty trailing fields, so the count of nine is exact and a
                // blank line fails it.
                var f = lines[i].split("\t", -1);
                // The visible field is checked first because Boolean.parseBoolean would quietly
                // turn any other text into false.
                if (f.length != 9 || !f[8].matches("true|false") || !f[6].matches("[0-9a-fA-F]{1,6}")) throw new IllegalArgumentException();
                var waypoint = new Waypoint(UUID.fromString(f[0]), f[1], f[2], Double.parseDouble(f[3]), Integer.parseInt(f[4]),
                        Double.parseDouble(f[5]), Integer.parseInt(f[6], 16), Waypoint.WaypointIcon.valueOf(f[7]),
                        Boolean.parseBoolean(f[8]));
                // A repeated UUID in one import rejects the whole file.
                if (!ids.add(waypoint.id())) throw new IllegalArgumentException();
                result.add(waypoint);
            }
            return result;
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid waypoint data", exception);
        }
    }

    public static List<Waypoint> merge(List<Waypoint> current, List<Waypoint> imported) throws IOException {
        var byId = new LinkedHashMap<UUID, Waypoint>();
        current.forEach(w -> byId.put(w.id(), w));
        // An imported waypoint replaces a current one with the same id but keeps its list
        // position; new ids go at the end.
        imported.forEach(w -> byId.put(w.id(), w));
        if (byId.size() > maxWaypoints) throw new IOException("Maximum 1024 waypoints");
        return new ArrayList<>(byId.values());
    }
}
