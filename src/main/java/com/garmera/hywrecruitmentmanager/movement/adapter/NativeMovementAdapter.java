/*
 * Applies move, follow, stop, hold and patrol orders to a batch of combat units. Each order first
 * runs validatedBatch, which throws unless the list holds distinct, alive, loaded units in one
 * ServerLevel on the server thread. Orders notify MageSummonFollow, clear hold and patrol state,
 * then hand off to FormationManager, follow targets, goals or patrol points. hold and patrol reuse
 * stop, so they inherit its task clearing and home reset.
 */
package com.garmera.hywrecruitmentmanager.movement.adapter;

import com.garmera.hywrecruitmentmanager.compat.HywCompatibility;
import com.garmera.hywrecruitmentmanager.mage.MageSummonFollow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import ydmsama.hundred_years_war.main.entity.goals.HoldGoal;
import ydmsama.hundred_years_war.main.entity.pathing.GroupPathingManager;
import ydmsama.hundred_years_war.main.entity.utils.FormationManager;
import ydmsama.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;

public final class NativeMovementAdapter {
    private NativeMovementAdapter() {
    }

    public static void move(List<BaseCombatEntity> entities, BlockPos target, boolean queueMode) {
        Objects.requireNonNull(target, "target");
        ArrayList<BaseCombatEntity> batch = validatedBatch(entities);
        if (batch.isEmpty())
            return;

        // In queue mode, pathing tasks already held are kept so the formation move is added after
        // them.
        if (!queueMode) {
            PathingTaskManagerRegistry.getInstance().clearTasksForEntities(batch);
        }

        batch.forEach(unit -> {
            MageSummonFollow.ordered(unit);
            unit.clearPatrolPoints();
            unit.setHolding(false);
            unit.setCommandHold(false);
        });

        FormationManager.moveByFormationGroups(batch, target.m_7949_(), 1, queueMode);
    }

    public static void follow(List<BaseCombatEntity> entities, Entity target, boolean queueMode) {
        Objects.requireNonNull(target, "target");
        ArrayList<BaseCombatEntity> batch = validatedBatch(entities);
        if (batch.isEmpty()) {
            return;
        }
        // The cast is sound because the target's level equals the batch's ServerLevel. Resolving
        // the UUID rejects a target whose instance is no longer the one registered in that level.
        if (target.m_9236_() != batch.get(0).m_9236_()
                || !target.m_6084_()
                || ((ServerLevel) target.m_9236_()).m_8791_(target.m_20148_()) != target) {
            throw new IllegalArgumentException("The follow target must be loaded in the units' dimension");
        }
        if (batch.contains(target)) {
            throw new IllegalArgumentException("A unit cannot follow itself");
        }

        for (BaseCombatEntity entity : batch) {
            MageSummonFollow.ordered(entity);
            if (!queueMode)
                entity.clearCommandedGoals();
            entity.setHolding(false);
            entity.setCommandHold(false);
            entity.clearPatrolPoints();
            // Living targets use the regular follow target; any other entity goes through the
            // vehicle setter.
            if (target instanceof LivingEntity livingTarget)
                entity.setFollowTarget(livingTarget);
            else
                entity.setFollowVehicleTarget(target);
        }
    }

    /**
     * Besides clearing tasks and goals, it resets each unit's home to its current block, so units
     * stay where they stopped.
     */
    public static void stop(List<BaseCombatEntity> entities) {
        ArrayList<BaseCombatEntity> batch = validatedBatch(entities);
        if (batch.isEmpty())
            return;

        PathingTaskManagerRegistry.getInstance().clearTasksForEntities(batch);

        for (BaseCombatEntity entity : batch) {

            MageSummonFollow.ordered(entity);

            if (entity instanceof PositionAttackable archer) {
                archer.setPositionTarget(null);
            }

            entity.setHolding(false);
            entity.setCommandHold(false);
            entity.clearCommandedGoals();
            entity.setHomePosition(entity.m_20183_());
            entity.clearPatrolPoints();
        }
    }

    /**
     * Acts as a toggle. If any unit lacks a command hold, every unit is stopped and gets a
     * HoldGoal at priority 1; if all were holding, stop alone releases them. An empty batch does
     * nothing.
     */
    public static void hold(List<BaseCombatEntity> entities) {
        ArrayList<BaseCombatEntity> batch = validatedBatch(entities);
        boolean holding = batch.stream().anyMatch(unit -> !unit.commandHold());
        stop(batch);
        if (holding)
            batch.forEach(unit -> unit.addCustomGoal(1, new HoldGoal(unit)));
    }

    /**
     * Unless queued, stop runs first, so each point either begins a new patrol or is appended to
     * the existing list.
     */
    public static void patrol(List<BaseCombatEntity> entities, BlockPos target, boolean queued) {
        ArrayList<BaseCombatEntity> batch = validatedBatch(entities);
        if (!queued) {
            stop(batch);
        }

        for (BaseCombatEntity unit : batch) {
            unit.setHolding(false);
            unit.setCommandHold(false);
            unit.getPatrolPoints().add(GroupPathingManager
                    .resolveAdjustedCommandTarget((ServerLevel) unit.m_9236_(), unit, target));
        }
    }

    /**
     * Validates the whole list before any unit is changed, so one bad entry throws and leaves
     * every unit untouched. Order is kept, and duplicates are found by UUID.
     */
    private static ArrayList<BaseCombatEntity> validatedBatch(List<BaseCombatEntity> entities) {
        Objects.requireNonNull(entities, "entities");
        ArrayList<BaseCombatEntity> batch = new ArrayList<>(entities.size());
        HashSet<UUID> seen = new HashSet<>();
        ServerLevel level = null;

        for (BaseCombatEntity entity : entities) {
            Objects.requireNonNull(entity, "entity");
            if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
                throw new IllegalStateException("Native movement requires a server level");
            }
            HywCompatibility.requireServerThread(serverLevel.m_7654_());
            if (level != null && level != serverLevel) {
                throw new IllegalArgumentException("Native movement units must share a dimension");
            }
            level = serverLevel;
            if (!entity.m_6084_() || serverLevel.m_8791_(entity.m_20148_()) != entity) {
                throw new IllegalArgumentException("Native movement unit is no longer loaded and alive");
            }
            if (!seen.add(entity.m_20148_())) {
                throw new IllegalArgumentException("Duplicate native movement unit");
            }
            batch.add(entity);
        }
        return batch;
    }
}
