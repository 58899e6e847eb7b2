// Stand-in for Minecraft's DyeColor (not the real class): the sixteen dye colours.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE,
    ORANGE,
    MAGENTA,
    LIGHT_BLUE,
    YELLOW,
    LIME,
    PINK,
    GRAY,
    LIGHT_GRAY,
    CYAN,
    PURPLE,
    BLUE,
    BROWN,
    GREEN,
    RED,
    BLACK;

    public String m_41065_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
