/*
 * Reads follow ranges from the behavior settings of the command unit that MountService resolves
 * for the mob, so every value comes from that unit and not from the mob itself.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;

import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.main.config.ServerModConfig;

/** Resolves follow ranges from the behavior of the mob's command unit. */
public final class FollowDistances {
    private FollowDistances() {
    }

    public static double start(Mob mob) {
        return NativeTemplateSettings.behavior(MountService.commandUnit(mob)).followStartDistance();
    }

    public static double stop(Mob mob) {
        // The stop range is the start range capped by the server's inner follow distance, and
        // never below 0.2: start 3 and inner 2 give 2, while start 0.1 gives 0.2.
        return Math.max(0.2, Math.min(
                start(mob),
                ServerModConfig.INSTANCE.getFollowDistanceInner()));
    }

    public static double teleport(Mob mob) {
        return NativeTemplateSettings.behavior(MountService.commandUnit(mob))
                .followTeleportDistance();
    }

    public static boolean teleportEnabled(Mob mob) {
        return NativeTemplateSettings.behavior(MountService.commandUnit(mob)).followTeleport();
    }
}
