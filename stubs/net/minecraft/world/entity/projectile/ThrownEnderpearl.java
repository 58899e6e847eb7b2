// Stand-in for Minecraft's ThrownEnderpearl (not the real class): moves its living owner to where it lands.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    public ThrownEnderpearl(Level level, LivingEntity shooter) {
        super(EntityType.f_20484_, shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42584_;
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        hit.m_82443_().m_6469_(m_269291_().m_269390_(this, m_19749_()), 0.0F);
    }

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (m_9236_().f_46443_ || m_213877_()) return;
        Entity owner = m_19749_();
        // Teleporting deals no damage here, and owners that are not living stay put; Minecraft
        // hurts a teleported player and moves any other owner.
        if (owner instanceof LivingEntity living && living.m_6084_() && living.m_9236_() == m_9236_()) {
            if (living.m_20159_()) living.m_8127_();
            living.m_6021_(m_20185_(), m_20186_(), m_20189_());
            living.m_183634_();
        }
        m_146870_();
    }
}
