// Stand-in for Minecraft's EntityDataSerializer (not the real interface): writes, reads and copies one kind of synced value.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void m_6856_(FriendlyByteBuf buffer, T value);

    T m_6709_(FriendlyByteBuf buffer);

    T m_7020_(T value);
}
