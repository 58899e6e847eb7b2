// Stand-in for Minecraft's BossEvent (not the real class): a boss bar's name, progress, look and music flag.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    /**
     * Colour and overlay are fixed here, while the real class lets them be set and also has
     * darken-screen and fog flags.
     */
    private final BossEvent.BossBarColor color;
    private final BossEvent.BossBarOverlay overlay;
    private Component name;
    private float progress = 1.0F;
    private boolean playBossMusic;

    public BossEvent(UUID id, Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public void m_6456_(Component name) {
        this.name = name;
    }

    public void m_142711_(float progress) {
        this.progress = progress;
    }

    public boolean m_18865_() {
        return playBossMusic;
    }

    public BossEvent m_7005_(boolean playBossMusic) {
        this.playBossMusic = playBossMusic;
        return this;
    }

    public enum BossBarColor {
        PINK,
        BLUE,
        RED,
        GREEN,
        YELLOW,
        PURPLE,
        WHITE
    }

    public enum BossBarOverlay {
        PROGRESS,
        NOTCHED_6,
        NOTCHED_10,
        NOTCHED_12,
        NOTCHED_20
    }
}
