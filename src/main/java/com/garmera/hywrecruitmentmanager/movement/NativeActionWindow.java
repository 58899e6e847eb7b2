/*
 * Reports whether a mob that runs its original AI is busy with a native action. It first calls a
 * public getAttackState() method returning int, found by reflection and cached per class, and
 * treats a nonzero value as busy. Otherwise it checks the goals streamed by f_21345_.m_25386_()
 * for one that is not a command goal, has m_6767_() false, and holds the MOVE or LOOK flag.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Reports whether a mob's native AI is in the middle of an action. */
public final class NativeActionWindow {
    private static final ClassValue<Optional<Method>> ATTACK_STATE = new ClassValue<>() {
        @Override
        protected Optional<Method> computeValue(Class<?> type) {
            try {
                Method method = type.getMethod("getAttackState");
                // Only an int return type is kept, so the unboxing cast in active matches what
                // invoke returns.
                return method.getReturnType() == int.class ? Optional.of(method) : Optional.empty();
            } catch (ReflectiveOperationException ignored) {
                return Optional.empty();
            }
        }
    };

    private NativeActionWindow() {
    }

    public static boolean active(Mob mob) {
        // Mobs that do not use the original AI are never reported as busy.
        if (!CombatService.usesOriginalAi(mob)) return false;
        try {
            Method method = ATTACK_STATE.get(mob.getClass()).orElse(null);
            // A zero state is not taken as idle. It falls through to the goal check, as does a
            // failing reflective call.
            if (method != null && (int) method.invoke(mob) != 0) return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Fall through to the generic action-goal check.
        }
        return mob.f_21345_.m_25386_().anyMatch(goal ->
                !NavigationController.isCommandGoal(goal.m_26015_())
                        && !goal.m_6767_()
                        && (goal.m_7684_().contains(Goal.Flag.MOVE)
                        || goal.m_7684_().contains(Goal.Flag.LOOK)));
    }
}
