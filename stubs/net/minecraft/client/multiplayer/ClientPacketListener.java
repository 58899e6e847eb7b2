// Stand-in for Minecraft's ClientPacketListener (not the real class): the client's end of the game connection: its profile, registries and the tracked entities it is told about.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.LocalConnection;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final RegistryAccess registryAccess;

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, RegistryAccess registryAccess) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
        this.registryAccess = registryAccess;
        LocalConnection.attachClient(this);
    }

    public GameProfile m_105151_() {
        return localGameProfile;
    }

    public RegistryAccess m_105152_() {
        return registryAccess;
    }

    /** A client copy of the server's entity: made from its type, under the server's id and UUID. */
    @Override
    public void m_5620_(ClientboundAddEntityPacket packet) {
        ClientLevel level = minecraft.f_91073_;
        // An id already in the level makes this return without a new entity, while Minecraft's
        // handler still creates one and puts it in place of the old.
        if (level == null || level.m_6815_(packet.id()) != null) return;
        Entity entity = packet.type().m_20615_(level);
        if (entity == null) return;
        entity.m_20084_(packet.uuid());
        entity.m_7678_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        level.m_104627_(packet.id(), entity);
    }

    @Override
    public void m_6135_(ClientboundTeleportEntityPacket packet) {
        Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(packet.id());
        if (entity == null) return;
        // The entity jumps straight to the new spot, whereas Minecraft interpolates the move for
        // entities the client does not control.
        entity.m_7678_(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        entity.m_6853_(packet.onGround());
    }

    @Override
    public void m_182047_(ClientboundRemoveEntitiesPacket packet) {
        if (minecraft.f_91073_ == null) return;
        for (int id : packet.ids()) minecraft.f_91073_.m_171642_(id, Entity.RemovalReason.DISCARDED);
    }

    /** The vehicle's passengers become the listed entities, in order. */
    @Override
    public void m_6403_(ClientboundSetPassengersPacket packet) {
        Entity vehicle = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(packet.vehicle());
        if (vehicle == null) return;
        vehicle.m_20153_();
        for (int id : packet.passengers()) {
            Entity passenger = minecraft.f_91073_.m_6815_(id);
            if (passenger != null) passenger.m_7998_(vehicle, true);
        }
    }
}
