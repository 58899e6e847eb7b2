/*
 * Rescales a mob's attack cooldown by how far its current attack speed differs from its entity
 * type's default. This happens only when attack speed was altered by a template attribute setting
 * or by a modifier whose UUID is derived from the name "hyrm:streak". cooldown finds the two
 * speeds and scaled turns their ratio into ticks.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class AttackSpeed {
    private AttackSpeed() {
    }

    public static boolean overridden(Mob mob) {
        AttributeInstance value = mob.m_21051_(Attributes.f_22283_);
        return NativeTemplateSettings.attribute(mob, Attributes.f_22283_) != null || value != null && value.m_22111_(UUID.nameUUIDFromBytes("hyrm:streak".getBytes(StandardCharsets.UTF_8))) != null;
    }

    /**
     * Example: cooldown 20, default speed 4 and current speed 8 give ratio 2 and 10 ticks; a
     * missing, non-finite or non-positive baseline leaves the cooldown unchanged.
     */
    public static int cooldown(Mob mob, int original) {
        if (original <= 0 || !overridden(mob))
            return original;
        AttributeInstance instance = mob.m_21051_(Attributes.f_22283_);
        AttributeSupplier defaults = DefaultAttributes.m_22297_(mob.m_6095_());
        if (instance == null || defaults == null || !defaults.m_22258_(Attributes.f_22283_))
            return original;
        double baseline = defaults.m_22253_(Attributes.f_22283_);
        double speed = instance.m_22135_();
        return !Double.isFinite(speed) || !Double.isFinite(baseline) || baseline <= 0.0
                ? original : scaled(original, speed / baseline);
    }

    /**
     * Divides and rounds up, clamped to 1..1,000,000; a zero ratio returns the cap directly
     * instead of dividing. Example: 20 at ratio 3 gives ceil(6.67) = 7.
     */
    public static int scaled(int original, double ratio) {
        if (original <= 0 || !Double.isFinite(ratio) || ratio < 0.0)
            return original;
        if (ratio == 0.0)
            return 1_000_000;
        return (int) Math.max(1.0, Math.min(1_000_000.0, Math.ceil(original / ratio)));
    }
}
