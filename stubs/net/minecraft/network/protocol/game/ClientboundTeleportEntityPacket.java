// Stand-in for Minecraft's ClientboundTeleportEntityPacket (not the real class): a tracked entity's new position, rotation and ground state.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundTeleportEntityPacket(int id, double x, double y, double z, float yRot, float xRot,
                                              boolean onGround) implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(),
                entity.m_146909_(), entity.m_20096_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(id);
        buffer.writeDouble(x).writeDouble(y).writeDouble(z);
        // Rotations are written as floats, unlike Minecraft, which packs each angle into one byte.
        buffer.writeFloat(yRot).writeFloat(xRot);
        buffer.writeBoolean(onGround);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_6135_(this);
    }
}
