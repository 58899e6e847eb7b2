/*
 * Decides whether a mob refuses a push, from its edited behavior's unpushable flag and push scope;
 * under a narrower scope only combat-relevant pushers are refused.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Decides whether a managed mob refuses to be pushed by another entity. */
public final class CollisionPolicy {
    private CollisionPolicy() { }

    public static boolean blocksPush(Entity receiver, Entity source) {
        // A mob that UnitBehaviorRules does not manage still qualifies when its level's flag is
        // set and NativeTemplateSettings manages it.
        if (!(receiver instanceof Mob mob) || (!UnitBehaviorRules.managed(mob)
            && (!mob.m_9236_().f_46443_ || !NativeTemplateSettings.managed(mob)))) return false;
        EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
        if (!behavior.unpushable()) return false;
        if (behavior.pushScope() == EntityBehavior.PushScope.ALL) return true;
        // A living pusher is refused only if combat with it is allowed and either automatic in
        // free fight or one mob targets the other.
        if (!(source instanceof LivingEntity actor) || !CombatRules.allowed(mob, actor)) return false;
        return CombatRules.automaticAfterAllowed(mob, actor, CombatStance.FREE_FIGHT)
            || mob.m_5448_() == actor || source instanceof Mob sourceMob && sourceMob.m_5448_() == mob;
    }
}
