// Stand-in for Minecraft's ByteArrayTag (not the real class): an array of bytes.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] m_128227_() {
        return data;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeInt(data.length);
        output.write(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append('B');
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag tag && Arrays.equals(tag.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
