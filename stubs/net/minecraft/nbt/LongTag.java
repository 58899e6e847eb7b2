// Stand-in for Minecraft's LongTag (not the real class): one long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_LONG;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeLong(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
