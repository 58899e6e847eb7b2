// Stand-in for the Hundred Years War mod's ThrowingKnifeEntity (not the real class): a thrown knife that flies like an arrow.
package ydmsama.hundred_years_war.main.entity.entities.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;
import ydmsama.hundred_years_war.main.registry.HywItemRegistry;

public class ThrowingKnifeEntity extends AbstractArrow {
    public ThrowingKnifeEntity(EntityType<? extends ThrowingKnifeEntity> type, Level level) {
        super(type, level);
    }

    public ThrowingKnifeEntity(Level level, LivingEntity thrower) {
        super(HywEntityRegistry.THROWING_KNIFE.get(), thrower, level);
    }

    @Override
    protected ItemStack m_7941_() {
        return new ItemStack(HywItemRegistry.THROWING_KNIFE.get());
    }
}
