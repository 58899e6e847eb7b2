// Stand-in for Minecraft's SmallFireball (not the real class): sets what it hits on fire and breaks.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity shooter, double powerX, double powerY, double powerZ) {
        super(EntityType.f_20527_, shooter, powerX, powerY, powerZ, level);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        if (m_9236_().f_46443_) return;
        Entity target = hit.m_82443_();
        if (target.m_6084_()) {
            // Fire stays set even if the damage is refused; Minecraft restores the target's
            // earlier fire time then.
            target.m_20254_(5);
            target.m_6469_(m_269291_().m_269390_(this, m_19749_()), 5.0F);
        }
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (!m_9236_().f_46443_) m_146870_();
    }
}
