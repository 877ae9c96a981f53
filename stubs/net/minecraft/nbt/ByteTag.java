// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements Tag {
    public byte id() { return 1; }

    public void write(DataOutput out) throws IOException { out.writeByte(value); }
}
