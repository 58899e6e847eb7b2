// Stand-in for Minecraft's StringTag (not the real class): one string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    public static StringTag m_129297_(String value) {
        return new StringTag(java.util.Objects.requireNonNull(value, "Null string not allowed"));
    }

    @Override
    public byte m_7060_() {
        return Tag.TAG_STRING;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        output.writeUTF(value);
    }

    @Override
    public String m_7916_() {
        return value;
    }

    @Override
    public String toString() {
        return quote(value);
    }

    static String quote(String text) {
        // Single quotes are used only when the text has a double quote and no single quote. The
        // game's StringTag picks its quote from whichever quote character comes first in the text.
        char quote = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder out = new StringBuilder().append(quote);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) out.append('\\');
            out.append(c);
        }
        return out.append(quote).toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag tag && tag.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
