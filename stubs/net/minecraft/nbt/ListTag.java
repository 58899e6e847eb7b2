// Stand-in for Minecraft's ListTag (not the real class): a list of tags that all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        // The only element of a one-element list may be replaced by a tag of another type, which
        // changes the list's type. The game's ListTag refuses any set whose tag type differs from
        // the list's.
        check(tag, items.size() == 1);
        return items.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag, items.isEmpty());
        items.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = items.remove(index);
        if (items.isEmpty()) type = 0;
        return removed;
    }

    @Override
    public void clear() {
        items.clear();
        type = 0;
    }

    private void check(Tag tag, boolean mayRetype) {
        // An end tag fails here with IllegalArgumentException. The game's ListTag throws
        // UnsupportedOperationException for it, as it does for any mismatched type.
        if (tag.m_7060_() == 0) throw new IllegalArgumentException("Cannot add an end tag to a list");
        if (type == 0 || mayRetype) type = tag.m_7060_();
        else if (type != tag.m_7060_())
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
    }

    public byte m_7264_() {
        return type;
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public double m_128772_(int index) {
        return index >= 0 && index < size() && get(index) instanceof DoubleTag tag ? tag.m_8103_().doubleValue() : 0.0D;
    }

    public float m_128775_(int index) {
        return index >= 0 && index < size() && get(index) instanceof FloatTag tag ? tag.m_8103_().floatValue() : 0.0F;
    }

    public String m_128778_(int index) {
        if (index < 0 || index >= size()) return "";
        Tag tag = get(index);
        return tag.m_7060_() == Tag.TAG_STRING ? tag.m_7916_() : tag.toString();
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : items) copy.add(tag.m_6426_());
        return copy;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeByte(items.isEmpty() ? 0 : type);
        output.writeInt(items.size());
        for (Tag tag : items) tag.m_6434_(output);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) out.append(i == 0 ? "" : ",").append(items.get(i));
        return out.append(']').toString();
    }
}
