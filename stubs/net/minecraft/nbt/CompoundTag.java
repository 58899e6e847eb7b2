// Stand-in for Minecraft's CompoundTag (not the real class): named tags in insertion order, typed getters with defaults.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keys keep the order they were put in, so the key set and the written bytes follow put order.
     * The game's CompoundTag keeps its tags in a HashMap, whose order depends on the key hashes.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public int m_128440_() {
        return tags.size();
    }

    public boolean m_128456_() {
        return tags.isEmpty();
    }

    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? 0 : tag.m_7060_();
    }

    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) return true;
        return type == Tag.TAG_ANY_NUMERIC && actual >= Tag.TAG_BYTE && actual <= Tag.TAG_DOUBLE;
    }

    public void m_128344_(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    public void m_128376_(String key, short value) {
        tags.put(key, new ShortTag(value));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    public void m_128350_(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    public void m_128347_(String key, double value) {
        tags.put(key, new DoubleTag(value));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public void m_128362_(String key, UUID value) {
        tags.put(key, NbtUtils.m_129226_(value));
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.m_128648_().length == 4;
    }

    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(tags.get(key));
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.m_8103_() : 0;
    }

    public byte m_128445_(String key) {
        return number(key).byteValue();
    }

    public short m_128448_(String key) {
        return number(key).shortValue();
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    public String m_128461_(String key) {
        Tag tag = tags.get(key);
        return tag instanceof StringTag ? tag.m_7916_() : "";
    }

    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? tag.m_128227_() : new byte[0];
    }

    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? tag.m_128648_() : new int[0];
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) return list;
        return new ListTag();
    }

    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            if (entry.getValue() instanceof CompoundTag nested && tags.get(entry.getKey()) instanceof CompoundTag own) {
                own.m_128391_(nested);
            } else {
                tags.put(entry.getKey(), entry.getValue().m_6426_());
            }
        }
        return this;
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().m_7060_());
            output.writeUTF(entry.getKey());
            entry.getValue().m_6434_(output);
        }
        output.writeByte(Tag.TAG_END);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (out.length() > 1) out.append(',');
            String key = entry.getKey();
            out.append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
