// Stand-in for Minecraft's ThrownPotion (not the real class): splashes its potion's effects on living entities nearby.
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        super(EntityType.f_20486_, shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42736_;
    }

    @Override
    protected float m_7139_() {
        return 0.05F;
    }

    /**
     * Handles only splashing effects; Minecraft's ThrownPotion also handles water bottles,
     * lingering clouds and splash particles.
     */
    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (m_9236_().f_46443_) return;
        List<MobEffectInstance> effects = PotionUtils.m_43547_(m_7846_());
        if (!effects.isEmpty()) {
            Entity direct = hit instanceof EntityHitResult entityHit ? entityHit.m_82443_() : null;
            splash(effects, direct);
        }
        m_146870_();
    }

    private void splash(List<MobEffectInstance> effects, Entity direct) {
        Entity owner = m_19749_();
        for (LivingEntity target : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82377_(4.0D, 2.0D, 4.0D))) {
            double distanceSqr = m_20280_(target);
            if (distanceSqr >= 16.0D) continue;
            double intensity = target == direct ? 1.0D : 1.0D - Math.sqrt(distanceSqr) / 4.0D;
            for (MobEffectInstance effect : effects) {
                int duration = (int) (intensity * effect.m_19557_() + 0.5D);
                // Instant effects are added at their full duration here; Minecraft's applies them
                // once, scaled by intensity.
                if (effect.m_19544_().m_8093_() || duration > 20) {
                    target.m_147207_(new MobEffectInstance(effect.m_19544_(),
                            effect.m_19544_().m_8093_() ? effect.m_19557_() : duration, effect.m_19564_()), owner);
                }
            }
        }
    }
}
