package com.garmera.hywrecruitmentmanager.combat.ai;

import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.ai.goal.Goal;

/** Lets goals managed by this mod be added to a goal selector. */
public interface ManagedGoalSelectorLifecycle {
    /**
     * Adds a managed goal at slot, together with the pause condition supplied by the caller.
     */
    void hyrm$addManagedGoal(int slot, Goal goal, BooleanSupplier pause);
}
