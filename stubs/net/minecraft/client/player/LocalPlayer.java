// Stand-in for Minecraft's LocalPlayer (not the real class): the client's own player with its connection, permission level and the messages it was shown.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    protected final Minecraft f_108619_;
    private int permissionLevel;
    private boolean handsBusy;
    private final List<Component> messages = new ArrayList<>();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.m_105151_());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    public void m_108648_(int level) {
        this.permissionLevel = level;
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    public boolean m_108637_() {
        return handsBusy;
    }

    /** Shown in the chat (or above the hot bar when actionBar): kept, oldest first. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        messages.add(message);
    }

    /** The chat and action-bar messages this client's player was shown, oldest first. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }

    @Override
    public boolean m_5833_() {
        return f_108619_.f_91072_ != null && f_108619_.f_91072_.m_105295_() == GameType.SPECTATOR;
    }
}
