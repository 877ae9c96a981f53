// Stand-in for the host (Minecraft): only the members the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public byte id() { return 9; }

    @Override public Tag get(int index) { return tags.get(index); }

    @Override public int size() { return tags.size(); }

    @Override public void add(int index, Tag tag) { tags.add(index, tag); }

    @Override public Tag remove(int index) { return tags.remove(index); }

    public void write(DataOutput out) throws IOException {
        out.writeByte(tags.isEmpty() ? 0 : tags.getFirst().id());
        out.writeInt(tags.size());
        for (Tag tag : tags) tag.write(out);
    }

    static ListTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        ListTag list = new ListTag();
        // Elements other than byte, string, list or compound throw here, while Minecraft reads
        // every tag type.
        for (int i = 0; i < size; i++) list.add(Tag.read(type, in));
        return list;
    }
}
