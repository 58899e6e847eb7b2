package com.garmera.hywrecruitmentmanager.combat;

import net.minecraft.world.entity.LivingEntity;

/** Exposes a melee goal's native squared attack reach for a target. */
public interface NativeMeleeGoalRange {
    /**
     * Squared reach; compare it against squared distance.
     */
    double hyrm$nativeMeleeRangeSqr(LivingEntity target);
}
