// Stand-in for Minecraft 1.21.1's ListTag: a list of tags of one type; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ListTag implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return items.isEmpty() ? 0 : items.getFirst().getId();
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean add(Tag tag) {
        if (!items.isEmpty() && tag.getId() != getElementType()) {
            return false;
        }
        return items.add(tag);
    }

    public Tag get(int index) {
        return items.get(index);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag item : items) {
            copy.items.add(item.copy());
        }
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(getElementType());
        output.writeInt(items.size());
        for (Tag item : items) {
            item.write(output);
        }
    }

    /**
     * Reads the element count as given, with no size accounting, unlike the game's reader, which
     * charges each element to an NbtAccounter.
     */
    static ListTag readBody(DataInput input) throws IOException {
        byte type = input.readByte();
        int size = input.readInt();
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) {
            list.items.add(Tag.read(type, input));
        }
        return list;
    }
}
