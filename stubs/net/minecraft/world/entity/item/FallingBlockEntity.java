// Stand-in for Minecraft's FallingBlockEntity (not the real class): a block in free fall, counting its fall time.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FallingBlockEntity extends Entity {
    private int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        time++;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Time", time);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        time = tag.m_128451_("Time");
    }
}
