// Stand-in for Minecraft 1.21.1's NBT Tag; not the real interface. Type ids follow the NBT format.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    int TAG_ANY_NUMERIC = 99;

    byte getId();

    Tag copy();

    void write(DataOutput output) throws IOException;

    /**
     * Only these seven types can be read; a short, float or array tag fails here with IOException,
     * which the game reads fine.
     */
    static Tag read(byte type, DataInput input) throws IOException {
        return switch (type) {
            case TAG_BYTE -> new NumericTag(type, input.readByte());
            case TAG_INT -> new NumericTag(type, input.readInt());
            case TAG_LONG -> new NumericTag(type, input.readLong());
            case TAG_DOUBLE -> new NumericTag(type, input.readDouble());
            case TAG_STRING -> new StringTag(input.readUTF());
            case TAG_LIST -> ListTag.readBody(input);
            case TAG_COMPOUND -> CompoundTag.readBody(input);
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}
