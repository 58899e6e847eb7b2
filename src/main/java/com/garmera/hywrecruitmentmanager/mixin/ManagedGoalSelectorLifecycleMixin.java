/*
 * Lets a GoalSelector marked as managed postpone changes to its goal set while tick or
 * tickRunningGoals is running. A depth counter tracks nested traversals. On a managed selector,
 * additions, removals and bulk removals become Runnables in a FIFO queue, which is drained once
 * the depth returns to zero. A selector becomes managed on its first hyrm$addManagedGoal call and
 * stays managed; unmanaged selectors only ever have their traversal depth counted.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ai.ManagedGoalSelectorLifecycle;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Queues goal additions and removals on managed selectors while goals are being
 * ticked, and applies them once the traversal has finished.
 */
@Mixin(GoalSelector.class)
public abstract class ManagedGoalSelectorLifecycleMixin implements ManagedGoalSelectorLifecycle {
    /**
     * Queued operations edit this shadowed set directly, so running them does not re-enter the
     * addGoal and removeGoal hooks.
     */
    @Shadow @Final private Set<WrappedGoal> f_25345_;
    @Unique private boolean hyrm$managedSelector;
    /**
     * Counts the tick and tickRunningGoals calls in progress; a value above zero means the goal
     * set may be under iteration.
     */
    @Unique private int hyrm$traversalDepth;
    /**
     * Created lazily and set back to null once drained empty, so an idle selector carries no
     * deque.
     */
    @Unique private Deque<Runnable> hyrm$pendingGoals;

    @Inject(method = {"tick", "tickRunningGoals"}, at = @At("HEAD"))
    private void hyrm$beginTraversal(final CallbackInfo ci) {
        hyrm$traversalDepth++;
    }

    @Inject(method = {"tick", "tickRunningGoals"}, at = @At("RETURN"))
    private void hyrm$endTraversal(final CallbackInfo ci) {
        hyrm$traversalDepth--;
        hyrm$drainGoals();
    }

    @Override
    public void hyrm$addManagedGoal(final int priority, final Goal goal, final BooleanSupplier active) {
        hyrm$managedSelector = true;
        // active is tested when the queued addition runs, not now, so a goal whose condition turns
        // false before the drain is never added.
        if (hyrm$traversalDepth > 0) hyrm$queueGoal(() -> {
            if (active.getAsBoolean()) f_25345_.add(new WrappedGoal(priority, goal));
        });
        else if (active.getAsBoolean()) ((GoalSelector) (Object) this).m_25352_(priority, goal);
    }

    @Inject(method = "addGoal", at = @At("HEAD"), cancellable = true)
    private void hyrm$deferAddition(final int priority, final Goal goal, final CallbackInfo ci) {
        // Unmanaged selectors, and calls made outside a traversal, fall through to the vanilla
        // addGoal.
        if (!hyrm$managedSelector || hyrm$traversalDepth == 0) return;
        hyrm$queueGoal(() -> f_25345_.add(new WrappedGoal(priority, goal)));
        ci.cancel();
    }

    @Inject(method = "removeGoal", at = @At("HEAD"), cancellable = true)
    private void hyrm$safeRemoval(final Goal goal, final CallbackInfo ci) {
        if (!hyrm$managedSelector) return;
        hyrm$queueGoal(() -> {
            // Wrappers holding this exact goal instance that pass m_7620_ get m_8041_ first, then
            // every wrapper holding it is dropped; matching is by identity, not equals.
            f_25345_.stream().filter(g -> g.m_26015_() == goal).filter(WrappedGoal::m_7620_).forEach(WrappedGoal::m_8041_);
            f_25345_.removeIf(g -> g.m_26015_() == goal);
        });
        // Removal is always queued, even outside a traversal. The drain right after applies it at
        // once when depth is zero, keeping it in order behind work queued earlier.
        ci.cancel();
        hyrm$drainGoals();
    }

    @Inject(method = "removeAllGoals", at = @At("HEAD"), cancellable = true)
    private void hyrm$safeBulkRemoval(final Predicate<Goal> predicate, final CallbackInfo ci) {
        if (!hyrm$managedSelector) return;
        // Bulk removal only drops the matching wrappers and calls nothing on them first.
        hyrm$queueGoal(() -> f_25345_.removeIf(g -> predicate.test(g.m_26015_())));
        ci.cancel();
        hyrm$drainGoals();
    }

    @Unique
    private void hyrm$queueGoal(final Runnable operation) {
        if (hyrm$pendingGoals == null) hyrm$pendingGoals = new ArrayDeque<>();
        hyrm$pendingGoals.addLast(operation);
    }

    @Unique
    private void hyrm$drainGoals() {
        // Inside a traversal this does nothing; the outermost endTraversal drains instead.
        if (hyrm$traversalDepth != 0 || hyrm$pendingGoals == null) return;
        // Depth is held at 1 while queued operations run, so any goal change they trigger is
        // queued behind them instead of editing the set mid-drain. A removal queued this way still
        // runs in the same while loop.
        hyrm$traversalDepth = 1;
        try {
            while (!hyrm$pendingGoals.isEmpty()) hyrm$pendingGoals.removeFirst().run();
        } finally {
            // The finally block restores depth 0 even if an operation throws; entries left over
            // stay queued for the next drain.
            hyrm$traversalDepth = 0;
            if (hyrm$pendingGoals.isEmpty()) hyrm$pendingGoals = null;
        }
    }
}
