/*
 * Decides whether a mob may pick up or hit a target, trying the m_148306_ check on m_21574_ first
 * and falling back to lob or arrow-volley arcs. nativeTrajectory routes BaseCombatEntity units
 * running their original AI with a SkyExposedTargetGoal to the native lob and fire checks.
 */
package com.garmera.hywrecruitmentmanager.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.goals.SkyExposedTargetGoal;
import ydmsama.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;

/** Sight checks for acquiring and striking targets that also accept arcing shots where the unit can use them. */
public final class CombatVisibility {
    private CombatVisibility() {}

    public static boolean canAcquire(Mob mob, LivingEntity target) {
        if (mob.m_21574_().m_148306_(target)) return true;
        // && binds tighter than ||, so ArrowVolley.canArcAt alone is enough even when the native
        // lob path fails.
        return nativeTrajectory(mob) && ProjectileVisibilityUtils.canUseLobTrajectory(mob, target)
                && ((BaseCombatEntity) mob).isValidTarget(target)
                || ArrowVolley.canArcAt(mob, target);
    }

    public static boolean canStrike(Mob mob, LivingEntity target) {
        if (nativeTrajectory(mob)) return ((BaseCombatEntity) mob).canFireAtTarget(target);
        // In HIGH mode only an arc counts; the direct sight check is not consulted.
        if (ArrowVolley.supportsMode(mob) && ArrowVolley.mode(mob) == ArrowVolley.ArrowFireMode.HIGH)
            return ArrowVolley.canArcAt(mob, target);
        return mob.m_21574_().m_148306_(target) || ArrowVolley.canArcAt(mob, target);
    }

    private static boolean nativeTrajectory(Mob mob) {
        return mob instanceof BaseCombatEntity && CombatService.usesOriginalAi(mob)
                && mob.f_21346_.m_148105_().stream()
                .anyMatch(goal -> goal.m_26015_() instanceof SkyExposedTargetGoal);
    }
}
