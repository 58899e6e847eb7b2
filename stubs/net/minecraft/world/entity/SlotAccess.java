// Stand-in for Minecraft's SlotAccess (not the real class).
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack m_142196_();

    boolean m_142104_(ItemStack stack);
}
