// Stand-in for Minecraft's FormattedCharSequence (not the real class).
package net.minecraft.util;

public class FormattedCharSequence {
}
