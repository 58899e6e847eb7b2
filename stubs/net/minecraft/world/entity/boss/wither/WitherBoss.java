// Stand-in for Minecraft's WitherBoss (not the real class): a flying boss whose two side heads keep their own targets.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements RangedAttackMob {
    private final int[] alternativeTargets = new int[3];

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    public void m_31454_(int head, int entityId) {
        alternativeTargets[head] = entityId;
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        target.m_6469_(m_269291_().m_269104_(this, this), 8.0F);
    }
}
