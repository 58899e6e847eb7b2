package com.garmera.hywrecruitmentmanager.mounts;

import com.garmera.hywrecruitmentmanager.combat.ai.RetreatNavigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

/** Ticks mob navigation through retreat handling, skipping managed riders and stationary passengers. */
public final class MountNavigationRuntime {
    private static final ThreadLocal<Mob> TICKING = new ThreadLocal<>();

    private MountNavigationRuntime() {}

    /// Whether navigation is currently being ticked for this mob on this thread.
    public static boolean isTicking(Mob mob) {
        return TICKING.get() == mob;
    }

    /**
     * Managed riders and stationary passengers skip navigation entirely. The previous mob is
     * restored afterwards, so nested ticks keep isTicking correct.
     */
    public static void tick(Mob mob, PathNavigation navigation) {
        if (MountService.isManagedRider(mob) || MountService.stationaryPassenger(mob)) return;

        Mob previous = TICKING.get();
        TICKING.set(mob);
        try {
            RetreatNavigation.tickNavigation(mob, navigation,
                    () -> navigation.m_7638_());
        } finally {
            if (previous == null) TICKING.remove();
            else TICKING.set(previous);
        }
    }
}
