/*
 * Checks whether a mob, with its mount's travel bounds, fits at a feet position: first against
 * blocks, then against any living, non-spectator entity outside its own riding stack.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.mounts.MountService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Checks that a follower can occupy a destination without colliding with blocks or other living entities. */
public final class FollowArrival {
    private FollowArrival() {
    }

    public static boolean clear(Mob driver, Vec3 feet) {
        // The block test uses a box 0.001 smaller than the travel bounds, so touching surfaces
        // don't fail, while the entity test uses the 0.08 margin.
        AABB body = MountService.travelBounds(driver, feet).m_82400_(0.08);
        if (!driver.m_9236_().m_45756_(driver, body.m_82406_(0.081))) {
            return false;
        }
        return driver.m_9236_()
                .m_6249_(
                        driver,
                        body,
                        other -> other instanceof LivingEntity
                                && other.m_6084_()
                                && !other.m_5833_()
                                && other.m_20201_() != driver.m_20201_())
                .isEmpty();
    }
}
