// Stand-in for Minecraft's LightningBolt (not the real class): a short-lived strike, no fire or damage of its own.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (--life < 0 && !m_9236_().f_46443_) m_146870_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }
}
