// Stand-in for Minecraft's ServerGamePacketListenerImpl (not the real class): a player's connection; sent packets are kept in order and reach the local client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer f_9743_;
    private boolean f_9738_;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        LocalConnection.sendToClient(f_9743_, packet);
    }

    /** The packets sent to this player, oldest first. */
    public List<Packet<?>> sent() {
        return List.copyOf(sent);
    }
}
