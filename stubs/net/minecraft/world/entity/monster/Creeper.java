// Stand-in for Minecraft's Creeper (not the real class): a monster that can be ignited.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public void m_32312_() {
        ignited = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("ignited", ignited);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ignited = tag.m_128471_("ignited");
    }
}
