// Stand-in for Minecraft's ClientboundSetEntityDataPacket (not the real class): an entity id and synced values, 0xFF-terminated on the wire.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

/**
 * No handler is overridden, so receiving does nothing in this stub, unlike Minecraft, where the
 * client listener applies the values.
 */
public record ClientboundSetEntityDataPacket(int f_133143_, List<SynchedEntityData.DataValue<?>> f_133144_)
        implements Packet<ClientGamePacketListener> {
    private static final int EOF_MARKER = 255;

    public ClientboundSetEntityDataPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), unpack(buffer));
    }

    private static List<SynchedEntityData.DataValue<?>> unpack(FriendlyByteBuf buffer) {
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
        for (int id; (id = buffer.readUnsignedByte()) != EOF_MARKER; ) {
            values.add(SynchedEntityData.DataValue.m_252860_(buffer, id));
        }
        return values;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(f_133143_);
        for (SynchedEntityData.DataValue<?> value : f_133144_) value.m_252897_(buffer);
        buffer.writeByte(EOF_MARKER);
    }
}
