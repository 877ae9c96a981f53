/*
 * Serializes waypoints to tab-separated UTF-8 text under a versioned header and parses that text
 * back with strict per-field checks. It also merges imported lists into existing ones by id.
 * Decode and merge both cap the result at MAX_WAYPOINTS, and decode also caps the input size.
 */
package dev.melrenex.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WaypointFormat {
    public static final int MAX_WAYPOINTS = 1024; public static final int MAX_IMPORT_BYTES = 512 * 1024; private WaypointFormat(){}
    /**
     * Colour is masked to its low 24 bits and written as unpadded hex, so 0x00ff00 becomes "ff00",
     * which decode's 1–6 digit rule accepts.
     */
    public static byte[] encode(List<Waypoint> waypoints){if(waypoints.size()>MAX_WAYPOINTS)throw new IllegalArgumentException("Waypoint limit");StringBuilder out=new StringBuilder("ATLAS-WAYPOINTS\t1\n");for(Waypoint w:waypoints)out.append(w.id()).append('\t').append(w.name()).append('\t').append(w.dimension()).append('\t').append(w.x()).append('\t').append(w.y()).append('\t').append(w.z()).append('\t').append(Integer.toHexString(w.color()&0xffffff)).append('\t').append(w.icon()).append('\t').append(w.visible()).append('\n');return out.toString().getBytes(StandardCharsets.UTF_8);}
    /**
     * Bad UUIDs, numbers, icon names or repeated ids all throw IllegalArgumentException and are
     * rewrapped as one IOException. The y value must be an integer, while x and z take decimals.
     */
    public static List<Waypoint> decode(byte[] data)throws IOException{if(data.length>MAX_IMPORT_BYTES)throw new IOException("Import exceeds 512 KiB");String[] lines=new String(data,StandardCharsets.UTF_8).split("\\R");if(lines.length==0||!lines[0].equals("ATLAS-WAYPOINTS\t1"))throw new IOException("Unsupported waypoint format");if(lines.length>MAX_WAYPOINTS+1)throw new IOException("Maximum 1024 waypoints");List<Waypoint>out=new ArrayList<>();Set<UUID>ids=new HashSet<>();try{for(int i=1;i<lines.length;i++){String[]p=lines[i].split("\t",-1);if(p.length!=9||!p[8].matches("true|false")||!p[6].matches("[0-9a-fA-F]{1,6}"))throw new IllegalArgumentException();Waypoint w=new Waypoint(UUID.fromString(p[0]),p[1],p[2],Double.parseDouble(p[3]),Integer.parseInt(p[4]),Double.parseDouble(p[5]),Integer.parseInt(p[6],16),Waypoint.WaypointIcon.valueOf(p[7]),Boolean.parseBoolean(p[8]));if(!ids.add(w.id()))throw new IllegalArgumentException();out.add(w);}return out;}catch(IllegalArgumentException e){throw new IOException("Invalid waypoint data",e);}}
    /**
     * An imported waypoint replaces an existing one with the same id in its original position, and
     * new ids are appended.
     */
    public static List<Waypoint> merge(List<Waypoint> existing,List<Waypoint>imported)throws IOException{Map<UUID,Waypoint>map=new LinkedHashMap<>();existing.forEach(w->map.put(w.id(),w));imported.forEach(w->map.put(w.id(),w));if(map.size()>MAX_WAYPOINTS)throw new IOException("Maximum 1024 waypoints");return new ArrayList<>(map.values());}
}
