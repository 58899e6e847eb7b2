// Stand-in for Minecraft's LocalPlayer (not the real class): the client's own player with its connection and permission level.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    protected final Minecraft f_108619_;
    private int permissionLevel;
    private boolean handsBusy;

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

    @Override
    public boolean m_5833_() {
        return f_108619_.f_91072_ != null && f_108619_.f_91072_.m_105295_() == GameType.SPECTATOR;
    }
}
