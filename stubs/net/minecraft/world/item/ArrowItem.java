// Stand-in for Minecraft's ArrowItem (not the real class): ammunition that becomes an arrow entity.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class ArrowItem extends Item {
    public ArrowItem(Item.Properties properties) {
        super(properties);
    }

    public AbstractArrow m_6394_(Level level, ItemStack stack, LivingEntity shooter) {
        // Ignores the stack; Minecraft copies tipped-arrow effects from it.
        return new Arrow(level, shooter);
    }
}
