/*
 * Decides when a managed mob should stop and hold its distance from its target instead of closing
 * in. configured and enabled gate the feature from template settings and the mob's ranged
 * capabilities. range picks the stop distance. inRange and holds combine these with the live
 * combat state each time they are called.
 */
package com.garmera.hywrecruitmentmanager.combat.ai;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatVisibility;
import com.garmera.hywrecruitmentmanager.editor.data.BehaviorExtensions;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class RangedPositioning {
    private RangedPositioning() {}

    /**
     * With an AI override, the template flag alone is not enough: the mob must also cast spells or
     * hold, or natively use, a ranged weapon.
     */
    public static boolean configured(Mob mob) {
        return NativeTemplateSettings.managed(mob)
                && NativeTemplateSettings.behavior(mob).extensions().rangedPositioning()
                && (!NativeTemplateSettings.aiOverride(mob)
                        || MageCasting.enabled(mob)
                        || ProjectileWeapons.held(mob) != null
                        || HeldRangedWeapons.supports(mob)
                        || CombatReach.usesNativeRangedAttack(mob));
    }

    public static boolean enabled(Mob mob) {
        // && binds tighter than ||, so the second branch covers managed mobs without an override
        // whose native brain reports a finite weapon range.
        return configured(mob) || NativeTemplateSettings.managed(mob)
                && !NativeTemplateSettings.aiOverride(mob)
                && Double.isFinite(NativeBrainWeaponRange.distance(mob, false));
    }

    public static double range(Mob mob) {
        BehaviorExtensions behavior = NativeTemplateSettings.behavior(mob).extensions();
        // For mobs that are enabled but not configured, the distance comes from the native brain
        // instead of the template.
        double distance = configured(mob) ? behavior.rangedStopDistance()
                : NativeBrainWeaponRange.distance(mob, true);
        if (NativeTemplateSettings.aiOverride(mob)) {
            double weaponRange = MageCasting.enabled(mob) ? MageCasting.range(mob)
                    : HeldRangedWeapons.supports(mob) ? HeldRangedWeapons.range(mob) : CombatReach.rangedRange(mob);
            // Clamps the stop distance to the weapon's reach. For example, a stop distance of 12
            // with a weapon range of 8 gives 8.
            distance = Math.min(distance, weaponRange);
        }
        return distance;
    }

    public static boolean inRange(Mob mob, LivingEntity target) {
        // A null or dead target is never in range.
        return enabled(mob) && target != null && target.m_6084_()
                && mob.m_20280_(target) <= range(mob) * range(mob);
    }

    /**
     * Holds only on the server, without an AI override, while unmounted, and when no navigation,
     * retreat logic or player controller owns movement. It also needs a target that is in range,
     * or held after a retreat, and strikable. Because an override makes this false, range's weapon
     * clamp matters here only through other callers.
     */
    public static boolean holds(Mob mob) {
        return !mob.m_9236_().f_46443_
                && !NativeTemplateSettings.aiOverride(mob)
                && CombatReach.managed(mob)
                && !mob.m_20159_()
                && !NavigationController.isControlled(mob)
                && (inRange(mob, mob.m_5448_())
                        || RangedCombatMovement.holdsAfterRetreat(mob, mob.m_5448_()))
                && CombatVisibility.canStrike(mob, mob.m_5448_())
                && !RangedCombatMovement.ownsMovement(mob)
                && !(mob.m_6688_() instanceof Player);
    }
}
