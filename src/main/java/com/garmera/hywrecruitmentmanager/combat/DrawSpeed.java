/*
 * Scales draw timings by the mob's DRAW_SPEED attribute, but only when NativeTemplateSettings
 * reports an override for it; otherwise values pass through unchanged. ticks divides a duration,
 * elapsed multiplies a progress count.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.HyrmAttributes;

import net.minecraft.world.entity.Mob;

public final class DrawSpeed {
    private DrawSpeed() {}

    public static int ticks(Mob mob, int original) {
        Double override = NativeTemplateSettings.attribute(mob, HyrmAttributes.DRAW_SPEED.get());
        if (override == null || original <= 0) return original;
        // Example: original 20 with an attribute value of 1.5 from m_21133_ gives ceil(13.33) =
        // 14; the lower bound of 1 keeps a draw from taking zero ticks.
        return Math.max(1, (int) Math.ceil(original / mob.m_21133_(HyrmAttributes.DRAW_SPEED.get())));
    }

    public static int elapsed(Mob mob, int original) {
        Double override = NativeTemplateSettings.attribute(mob, HyrmAttributes.DRAW_SPEED.get());
        if (override == null) return original;
        // Example: 10 at 1.5 gives 15; the min keeps a huge product at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(original
                * mob.m_21133_(HyrmAttributes.DRAW_SPEED.get())));
    }
}
