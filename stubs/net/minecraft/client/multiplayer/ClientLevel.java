// Stand-in for Minecraft's ClientLevel (not the real class): the level the client shows; entities are kept by the Level stand-in.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(ClientPacketListener connection, ClientLevelData levelData, ResourceKey<Level> dimension,
            Holder<DimensionType> dimensionType, int viewDistance, int simulationDistance,
            Supplier<ProfilerFiller> profiler, LevelRenderer levelRenderer, boolean debug, long biomeZoomSeed) {
        super(dimension, connection.m_105152_(), dimensionType, true, biomeZoomSeed);
        this.difficulty = levelData.difficulty;
    }

    /** Adds entity under the id the server gave it, in place of any entity the client had under that id. */
    public void m_104627_(int id, Entity entity) {
        m_171642_(id, Entity.RemovalReason.DISCARDED);
        entity.m_20234_(id);
        m_7967_(entity);
    }

    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = m_6815_(id);
        if (entity != null) {
            entity.m_142467_(reason);
        }
    }

    public Iterable<Entity> m_104735_() {
        return m_142646_().m_142273_();
    }

    /** Ticks entity and then, still riding it, its passengers. */
    public void m_104639_(Entity entity) {
        entity.m_8119_();
        for (Entity passenger : List.copyOf(entity.m_20197_())) {
            if (!passenger.m_213877_() && passenger.m_20202_() == entity) {
                passenger.m_8119_();
            }
        }
    }

    public void m_104637_(long time) {
        this.gameTime = time;
    }

    public void m_104746_(long time) {
        this.dayTime = time;
    }

    public static class ClientLevelData {
        private final boolean hardcore;
        private final boolean isFlat;
        private final Difficulty difficulty;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean isFlat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.isFlat = isFlat;
        }
    }
}
