// Stand-in for Minecraft's ComponentContents (not the real interface): the own text of a component, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text these contents show, with translations resolved. */
    String text();
}
