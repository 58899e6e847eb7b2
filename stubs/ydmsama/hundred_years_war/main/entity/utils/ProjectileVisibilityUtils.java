// Stand-in for the Hundred Years War mod's ProjectileVisibilityUtils (not the real class): whether a lobbed shot can reach a target out of sight.
package ydmsama.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class ProjectileVisibilityUtils {
    private ProjectileVisibilityUtils() {
    }

    /** A lob needs open sky over both the shooter and the target. */
    public static boolean canUseLobTrajectory(Mob shooter, LivingEntity target) {
        return target != null && shooter.m_9236_() == target.m_9236_()
                && shooter.m_9236_().m_45527_(shooter.m_20183_().m_7494_())
                && target.m_9236_().m_45527_(target.m_20183_().m_7494_());
    }
}
