// Stand-in for Minecraft's Slime (not the real class): a hostile mob whose size is kept in its save data.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;

// HYW mixes its relation-owner marker into every mob.
public class Slime extends Mob implements Enemy, RelationOwnerMarkedEntity {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    public int m_33632_() {
        return size;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Size", size - 1);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        size = Math.max(1, Math.min(127, tag.m_128451_("Size") + 1));
    }
}
