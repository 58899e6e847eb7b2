// Stand-in for Forge's NetworkHooks (not the real class): the spawn packet of a modded entity.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    // Writes the entity's id, UUID, position and additional spawn data.
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new Packet<>() {
            @Override
            public void m_5779_(FriendlyByteBuf buffer) {
                buffer.m_130130_(entity.m_19879_());
                buffer.m_130077_(entity.m_20148_());
                buffer.writeDouble(entity.m_20185_());
                buffer.writeDouble(entity.m_20186_());
                buffer.writeDouble(entity.m_20189_());
                if (entity instanceof IEntityAdditionalSpawnData data) {
                    data.writeSpawnData(buffer);
                }
            }
        };
    }
}
