// Stand-in for Minecraft's Camel (not the real class): a rideable animal that sits down and stands up with a pose transition.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;

public class Camel extends AbstractHorse {
    private static final int POSE_TRANSITION_TICKS = 40;
    private boolean sitting;
    private long lastPoseChangeTick = -POSE_TRANSITION_TICKS;

    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }

    public boolean m_264103_() {
        return sitting;
    }

    public boolean m_245346_() {
        // Minecraft allows 52 ticks for standing up and 40 for sitting down; this stub uses 40 for
        // both.
        return m_9236_().m_46467_() - lastPoseChangeTick < POSE_TRANSITION_TICKS;
    }

    public void m_247328_() {
        if (!sitting) return;
        sitting = false;
        lastPoseChangeTick = m_9236_().m_46467_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Sitting", sitting);
        tag.m_128356_("LastPoseTick", lastPoseChangeTick);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        sitting = tag.m_128471_("Sitting");
        lastPoseChangeTick = tag.m_128454_("LastPoseTick");
    }
}
