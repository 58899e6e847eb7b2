// Stand-in for Minecraft's Piglin (not the real class): a crossbow-capable piglin.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public class Piglin extends AbstractPiglin implements CrossbowAttackMob {
    private boolean chargingCrossbow;

    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_6136_(boolean charging) {
        this.chargingCrossbow = charging;
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        // Minecraft's Piglin shoots through its held crossbow; this stub spawns a plain arrow at a
        // fixed 1.6 speed and 1.0 spread, with no crossbow needed.
        Arrow bolt = new Arrow(m_9236_(), this);
        double dx = target.m_20185_() - m_20185_();
        double dy = target.m_20227_(1.0D / 3.0D) - bolt.m_20186_();
        double dz = target.m_20189_() - m_20189_();
        bolt.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F, 1.0F);
        m_9236_().m_7967_(bolt);
    }
}
