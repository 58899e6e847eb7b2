// Stand-in for Minecraft's TextColor (not the real class): an RGB text colour, named when it is one of the sixteen.
package net.minecraft.network.chat;

import java.util.Locale;
import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor m_131270_(ChatFormatting format) {
        Integer color = format.m_126665_();
        return color == null ? null : new TextColor(color, format.m_126666_());
    }

    public static TextColor m_131268_(String text) {
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting format = ChatFormatting.m_126657_(text);
        return format == null ? null : m_131270_(format);
    }

    public int m_131265_() {
        return value;
    }

    public String m_131274_() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        // Hashes the colour value alone in this stub, unlike Minecraft, which hashes value and
        // name together.
        return value;
    }

    @Override
    public String toString() {
        return m_131274_();
    }
}
