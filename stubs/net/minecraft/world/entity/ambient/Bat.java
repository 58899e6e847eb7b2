// Stand-in for Minecraft's Bat (not the real class): a flying ambient mob that may hang resting.
package net.minecraft.world.entity.ambient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bat extends AmbientCreature {
    private boolean resting;

    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    public void m_27456_(boolean resting) {
        this.resting = resting;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("BatFlags", (byte) (resting ? 1 : 0));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        resting = tag.m_128445_("BatFlags") != 0;
    }
}
