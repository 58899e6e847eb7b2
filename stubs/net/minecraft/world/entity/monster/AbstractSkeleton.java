// Stand-in for Minecraft's AbstractSkeleton (not the real class): a monster that makes the arrows it shoots.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow getArrow(ItemStack projectile, float power) {
        return ProjectileUtil.m_37300_(this, projectile, power);
    }
}
