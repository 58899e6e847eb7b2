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
        AABB body = MountService.travelBounds(driver, feet).inflate(0.08);
        if (!driver.level().noCollision(driver, body.deflate(0.081))) {
            return false;
        }
        return driver.level()
                .getEntities(
                        driver,
                        body,
                        other -> other instanceof LivingEntity
                                && other.isAlive()
                                && !other.isSpectator()
                                && other.getRootVehicle() != driver.getRootVehicle())
                .isEmpty();
    }
}
