// Stand-in for Minecraft's DoubleTag (not the real class): one double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    @Override
    public Number m_8103_() {
        // Compared by Double.equals in this stub, so NaN equals NaN and 0.0 differs from -0.0;
        // Minecraft compares with ==.
        return value;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_DOUBLE;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeDouble(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
