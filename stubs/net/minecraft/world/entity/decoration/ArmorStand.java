// Stand-in for Minecraft's ArmorStand (not the real class): a living entity without AI that holds equipment, maybe a marker.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    @Override
    public boolean m_6087_() {
        return super.m_6087_() && !marker;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Marker", marker);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        marker = tag.m_128471_("Marker");
    }
}
