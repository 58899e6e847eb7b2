package com.garmera.hywrecruitmentmanager.mounts;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** Converts between an Ender Dragon's reversed body yaw and its forward-facing yaw. */
public final class CarrierFacing {
    private CarrierFacing() {}

    /**
     * Inverse of forwardYaw: for a dragon, forward yaw 10 gives model yaw 190. Other vehicles pass
     * through unchanged.
     */
    public static float modelYaw(Entity vehicle, float forwardYaw) {
        return forwardYaw + (vehicle instanceof EnderDragon ? 180.0F : 0.0F);
    }

    /**
     * Dragon body yaw 90 gives forward yaw -90. Other vehicles return their yaw as is.
     */
    public static float forwardYaw(Entity vehicle) {
        return vehicle.m_146908_() - (vehicle instanceof EnderDragon ? 180.0F : 0.0F);
    }
}
