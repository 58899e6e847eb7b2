// Stand-in for Minecraft's ClientboundAddEntityPacket (not the real class): a tracked entity's type, id, UUID, position and rotation.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public record ClientboundAddEntityPacket(int id, UUID uuid, EntityType<?> type, double x, double y, double z,
                                         float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20148_(), entity.m_6095_(), entity.m_20185_(), entity.m_20186_(),
                entity.m_20189_(), entity.m_146908_(), entity.m_146909_());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        // The type is written as a location string and the angles as floats, unlike Minecraft,
        // which writes a registry id and byte angles and also sends velocity, head yaw and extra
        // data.
        ResourceLocation typeId = EntityType.m_20613_(type);
        buffer.m_130130_(id);
        buffer.m_130077_(uuid);
        buffer.m_130070_(typeId == null ? "" : typeId.toString());
        buffer.writeDouble(x).writeDouble(y).writeDouble(z);
        buffer.writeFloat(yRot).writeFloat(xRot);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_5620_(this);
    }
}
