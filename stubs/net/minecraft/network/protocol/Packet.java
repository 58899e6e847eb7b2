// Stand-in for Minecraft's Packet (not the real interface): a message that writes itself to a buffer and is handled by its listener.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void m_5779_(FriendlyByteBuf buffer);

    /** Handled by the receiving side's listener; packets no listener handles are dropped. */
    default void m_5797_(T listener) {
    }
}
