// Stand-in for the Hundred Years War mod's BulletEntity (not the real class): a fast arrow-like shot of the matchlock and handgonne.
package ydmsama.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.registry.HywItemRegistry;

public class BulletEntity extends AbstractArrow {
    public BulletEntity(EntityType<? extends BulletEntity> type, Level level) {
        super(type, level);
    }

    public BulletEntity(EntityType<? extends BulletEntity> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    @Override
    protected ItemStack m_7941_() {
        return new ItemStack(HywItemRegistry.BULLET.get());
    }
}
