// Stand-in for Minecraft's NumericTag (not the real class): a tag holding one number.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_8103_();

    @Override
    public boolean equals(Object other) {
        // Number.equals treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike Minecraft's
        // tags, which compare with ==.
        return other != null && other.getClass() == getClass() && ((NumericTag) other).m_8103_().equals(m_8103_());
    }

    @Override
    public int hashCode() {
        return m_8103_().hashCode();
    }
}
