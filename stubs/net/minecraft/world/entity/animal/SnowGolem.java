// Stand-in for Minecraft's SnowGolem (not the real class): a golem that throws snowballs at its target.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.level.Level;

public class SnowGolem extends AbstractGolem implements RangedAttackMob {
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_6504_(LivingEntity target, float power) {
        Snowball snowball = new Snowball(m_9236_(), this);
        double dx = target.m_20185_() - m_20185_();
        double dy = target.m_20188_() - 1.1D - snowball.m_20186_();
        double dz = target.m_20189_() - m_20189_();
        double lift = Math.sqrt(dx * dx + dz * dz) * 0.2D;
        snowball.m_6686_(dx, dy + lift, dz, 1.6F, 12.0F);
        // Minecraft also plays the snow golem's shooting sound here; this stub is silent.
        m_9236_().m_7967_(snowball);
    }
}
