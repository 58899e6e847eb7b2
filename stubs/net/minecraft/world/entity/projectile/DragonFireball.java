// Stand-in for Minecraft's DragonFireball (not the real class): leaves a lingering harming cloud where it lands.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class DragonFireball extends AbstractHurtingProjectile {
    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) {
        super(type, level);
    }

    public DragonFireball(Level level, LivingEntity shooter, double powerX, double powerY, double powerZ) {
        super(EntityType.f_20561_, shooter, powerX, powerY, powerZ, level);
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (m_9236_().f_46443_) return;
        Entity owner = m_19749_();
        if (hit.m_6662_() == HitResult.Type.ENTITY && owner != null && ((EntityHitResult) hit).m_82443_() == owner) {
            return;
        }
        // Minecraft's fireball also makes the cloud grow over time and moves it onto a nearby
        // living entity; this stub leaves a fixed-size cloud where the shot is.
        AreaEffectCloud cloud = new AreaEffectCloud(m_9236_(), m_20185_(), m_20186_(), m_20189_());
        if (owner instanceof LivingEntity living) cloud.m_19718_(living);
        cloud.m_19724_(ParticleTypes.f_123799_);
        cloud.m_19712_(3.0F);
        cloud.m_19734_(600);
        cloud.m_19716_(new MobEffectInstance(MobEffects.f_19602_, 1, 1));
        m_9236_().m_7967_(cloud);
        m_146870_();
    }
}
