/*
 * Computes the factor applied to a siege vehicle's unload distance; distance multiplies a base
 * value by it.
 */
package com.garmera.hywrecruitmentmanager.mounts.siege;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;

import net.minecraft.world.entity.Mob;

/**
 * Scales a siege vehicle's unload distance by its body scale raised to the
 * configured exponent, clamped to 0.1..16.
 */
public final class SiegeUnloadScaling {
    private SiegeUnloadScaling() {
    }

    public static double multiplier(Mob siege) {
        EntityBehavior behavior =
                NativeTemplateSettings.behavior(siege);
        // Scaling applies only to siege vehicles that are not siege operators and have
        // siegeScaledUnload enabled; all others get 1.0. Example: scale 2 with exponent 2 gives 4,
        // while scale 3 with exponent 3 gives 27, capped to 16.
        if (!(!NativeSiegeService.isSiege(siege)
                || NativeTemplateSettings.siegeOperator(siege)
                || !behavior.siegeScaledUnload())) {
            return Math.min(16.0, Math.max(0.1,
                    Math.pow(ScaleRuntime.get(siege),
                            behavior.siegeUnloadScaleExponent())));
        }
        return 1.0D;
    }

    public static double distance(Mob siege, double baseDistance) {
        return baseDistance * multiplier(siege);
    }
}
