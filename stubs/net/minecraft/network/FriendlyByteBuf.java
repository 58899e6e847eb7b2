// Stand-in for Minecraft's FriendlyByteBuf (not the real class).
package net.minecraft.network;

public class FriendlyByteBuf {
}
