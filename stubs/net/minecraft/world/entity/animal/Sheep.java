// Stand-in for Minecraft's Sheep (not the real class): an animal with a wool colour.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;

    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    public void m_29855_(DyeColor color) {
        this.color = color;
    }

    /**
     * Saves only the colour; Minecraft's Sheep also saves its sheared flag.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("Color", (byte) color.ordinal());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        int index = tag.m_128445_("Color");
        color = index >= 0 && index < DyeColor.values().length ? DyeColor.values()[index] : DyeColor.WHITE;
    }
}
