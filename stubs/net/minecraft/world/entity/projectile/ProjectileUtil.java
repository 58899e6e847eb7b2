// Stand-in for Minecraft's ProjectileUtil (not the real class): sweeps a segment for the nearest hittable entity.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 hitPoint = null;
        for (Entity candidate : level.m_6249_(projectile, area, filter)) {
            Optional<Vec3> point = candidate.m_20191_().m_82400_(0.3D).m_82371_(from, to);
            if (point.isEmpty()) continue;
            double distance = from.m_82557_(point.get());
            if (distance < best) {
                best = distance;
                hit = candidate;
                hitPoint = point.get();
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPoint);
    }

    public static AbstractArrow m_37300_(LivingEntity shooter, ItemStack ammunition, float power) {
        Arrow arrow = new Arrow(shooter.m_9236_(), shooter);
        // The ammunition is ignored and a plain arrow is always made; Minecraft builds it from the
        // ammunition item and adds the shooter's enchantment and difficulty damage.
        arrow.m_36781_(power * 2.0D + shooter.m_217043_().m_188500_() * 0.25D);
        return arrow;
    }
}
