// Stand-in for Minecraft's FloatTag (not the real class): one float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    public FloatTag(float value) {
        this.value = value;
    }

    @Override
    public Number m_8103_() {
        // Compared by Float.equals in this stub, so NaN equals NaN and 0.0 differs from -0.0;
        // Minecraft compares with ==.
        return value;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_FLOAT;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeFloat(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
