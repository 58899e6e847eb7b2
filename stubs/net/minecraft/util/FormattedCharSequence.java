// Stand-in for Minecraft's FormattedCharSequence (not the real interface): styled code points fed one by one to a sink.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);
}
