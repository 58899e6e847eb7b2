// Stand-in for Minecraft's NbtIo (not the real class): the binary NBT format, written and read with java.io.
package net.minecraft.nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class NbtIo {
    private static final int MAX_DEPTH = 512;

    public static void m_128941_(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.m_6434_(output);
    }

    public static CompoundTag m_128934_(DataInput input) throws IOException {
        byte type = input.readByte();
        // A root of type end gives null here. The game's NbtIo throws IOException instead, because
        // it accepts only a compound root.
        if (type == Tag.TAG_END) return null;
        input.readUTF();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        return (CompoundTag) readPayload(input, type, 0);
    }

    static int sizeOf(Tag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            tag.m_6434_(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.size();
    }

    static Tag readPayload(DataInput input, byte type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_BYTE: return new ByteTag(input.readByte());
            case Tag.TAG_SHORT: return new ShortTag(input.readShort());
            case Tag.TAG_INT: return new IntTag(input.readInt());
            case Tag.TAG_LONG: return new LongTag(input.readLong());
            case Tag.TAG_FLOAT: return new FloatTag(input.readFloat());
            case Tag.TAG_DOUBLE: return new DoubleTag(input.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(input.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[length(input)];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[length(input)];
                for (int i = 0; i < data.length; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = length(input);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(input, elementType, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte child; (child = input.readByte()) != Tag.TAG_END; ) {
                    String key = input.readUTF();
                    compound.m_128365_(key, readPayload(input, child, depth + 1));
                }
                return compound;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative NBT array length " + length);
        return length;
    }
}
