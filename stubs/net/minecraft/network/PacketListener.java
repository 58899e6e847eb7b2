// Stand-in for Minecraft's PacketListener (not the real interface): the side that handles packets.
package net.minecraft.network;

public interface PacketListener {
}
