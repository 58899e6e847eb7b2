// Stand-in for Minecraft's LiteralContents (not the real class): fixed text.
package net.minecraft.network.chat;

public record LiteralContents(String text) implements ComponentContents {
    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
