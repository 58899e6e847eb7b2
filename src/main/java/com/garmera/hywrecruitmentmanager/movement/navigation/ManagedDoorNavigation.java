/*
 * Runs the vanilla OpenDoorGoal and the hundred_years_war gate and trapdoor goals by hand for
 * managed mobs. It keeps one instance of each goal and its running flag per mob in a weak map.
 * Each tick first delegates to ManagedIronPassages, then advances the three goals by the behavior
 * flags. It stops all running goals once the navigation's m_26575_ result is null. Stopping goes
 * through finishOwned, which publishes the panel being closed in a thread-local so closingOwned
 * can recognise that block change as the manager's own while the stop call runs.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.goals.OpenFenceGateGoal;
import ydmsama.hundred_years_war.main.entity.goals.OpenTrapdoorGoal;

/** Runs door, fence gate and trapdoor opening goals for managed mobs as their behavior settings allow. */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class ManagedDoorNavigation {
    /**
     * The record is immutable; tick replaces it whole on every call, carrying the same goal
     * instances forward.
     */
    private record Passages(Goal door, Goal gate, Goal trapdoor,
            boolean doorRunning, boolean gateRunning, boolean trapdoorRunning) {}
    private static final Map<Mob, Passages> GOALS = new WeakHashMap<>();

    private record Closing(Level level, BlockPos pos, Block block, boolean door) {}

    /**
     * Per thread, so only code running inside finishOwned's stop call on the same thread sees the
     * marker.
     */
    private static final ThreadLocal<Closing> CLOSING = new ThreadLocal<>();

    /**
     * Looks for the single non-static BlockPos field declared in the goal class or any Goal
     * superclass. A second candidate anywhere in that chain gives empty, as does a field that
     * cannot be made accessible.
     */
    private static final ClassValue<Optional<Field>> PANEL_FIELD = new ClassValue<>() {
        @Override
        protected Optional<Field> computeValue(Class<?> type) {
            Field panel = null;
            for (Class<?> base = type; base != null && Goal.class.isAssignableFrom(base);
                    base = base.getSuperclass()) {
                for (Field field : base.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())
                            || field.getType() != BlockPos.class) continue;
                    // Do not choose between ambiguous source fields.
                    if (panel != null) return Optional.empty();
                    panel = field;
                }
            }
            return panel != null && panel.trySetAccessible()
                    ? Optional.of(panel) : Optional.empty();
        }
    };

    private ManagedDoorNavigation() {}

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) { GOALS.remove(e.getEntity()); }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) { GOALS.clear(); }

    public static boolean canOpenPassages(Mob mob) {
        EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
        return behavior.openDoors() || behavior.openFenceGates()
                || behavior.openTrapdoors() || behavior.openIronDoors()
                || behavior.openIronTrapdoors();
    }

    public static void tick(Mob mob) {
        // Iron passages are ticked for every mob, before the managed check that can end this
        // method early.
        ManagedIronPassages.tick(mob);
        if (!ManagedLadderNavigation.managed(mob)) return;
        // When there is no path, every goal still marked running is stopped and the record is
        // dropped, so fresh goals are built next time.
        if (mob.m_21573_().m_26575_() == null) {
            Passages ended = GOALS.remove(mob);
            if (ended != null) {
                if (ended.doorRunning) finishOwned(mob, ended.door);
                if (ended.gateRunning) finishOwned(mob, ended.gate);
                if (ended.trapdoorRunning) finishOwned(mob, ended.trapdoor);
            }
            return;
        }
        EntityBehavior behavior = NativeTemplateSettings.behavior(mob);
        ((GroundPathNavigation)mob.m_21573_()).m_26477_(canOpenPassages(mob));
        Passages state = GOALS.get(mob);
        Goal doorGoal = state == null ? null : state.door;
        Goal gateGoal = state == null ? null : state.gate;
        Goal trapdoorGoal = state == null ? null : state.trapdoor;
        // Goals are built only when no record exists and are then reused through the stored
        // record.
        if (doorGoal == null) doorGoal = new OpenDoorGoal(mob, true);
        if (gateGoal == null) gateGoal = new OpenFenceGateGoal(mob, true);
        if (trapdoorGoal == null) trapdoorGoal = new OpenTrapdoorGoal(mob, true);
        boolean doorRunning = advance(mob, doorGoal,
                state != null && state.doorRunning, behavior.openDoors());
        boolean gateRunning = advance(mob, gateGoal,
                state != null && state.gateRunning, behavior.openFenceGates());
        boolean trapdoorRunning = advance(mob, trapdoorGoal,
                state != null && state.trapdoorRunning, behavior.openTrapdoors());
        GOALS.put(mob, new Passages(doorGoal, gateGoal, trapdoorGoal,
                doorRunning, gateRunning, trapdoorRunning));
    }

    /** Starts, ticks or stops one passage goal and returns whether it is running afterwards. */
    private static boolean advance(Mob mob, Goal goal, boolean running,
                                   boolean enabled) {
        // A running goal stops when its flag is off or m_8045_ returns false. Because stopping
        // happens before the start check, a goal can stop and start again in one call.
        if (running && (!enabled || !goal.m_8045_())) {
            finishOwned(mob, goal);
            running = false;
        }
        if (!running && enabled && goal.m_8036_()) {
            goal.m_8056_();
            running = true;
        }
        // A goal started in this call is also ticked in this call.
        if (running) goal.m_8037_();
        return running;
    }

    /** Whether the block at pos is the panel this manager is closing right now, including a door's upper half. */
    public static boolean closingOwned(Level level, BlockPos pos, BlockState state) {
        Closing closing = CLOSING.get();
        // Matches by level identity, block type and position. For a door the block above the
        // recorded lower half also matches, so a marker at (5, 64, 5) also covers (5, 65, 5).
        return closing != null && closing.level == level
                && closing.block == state.m_60734_()
                && (closing.pos.equals(pos)
                || (closing.door && closing.pos.m_7494_().equals(pos)));
    }

    /** Stops the goal while marking its panel as being closed by this manager. */
    private static void finishOwned(Mob mob, Goal goal) {
        Closing closing = null;
        // Exact class checks, so subclasses of these goals are stopped without a marker.
        if (goal.getClass() == OpenDoorGoal.class
                || goal.getClass() == OpenFenceGateGoal.class
                || goal.getClass() == OpenTrapdoorGoal.class) {
            try {
                Field field = PANEL_FIELD.get(goal.getClass()).orElse(null);
                Object value = field == null ? null : field.get(goal);
                // The panel is read only when its BlockPos is loaded, and the block found there
                // must match the goal's kind or no marker is set.
                if (value instanceof BlockPos pos && mob.m_9236_().m_46805_(pos)) {
                    BlockState state = mob.m_9236_().m_8055_(pos);
                    boolean door = goal.getClass() == OpenDoorGoal.class
                            && state.m_60734_() instanceof DoorBlock;
                    boolean gate = goal.getClass() == OpenFenceGateGoal.class
                            && state.m_60734_() instanceof FenceGateBlock;
                    boolean trapdoor = goal.getClass() == OpenTrapdoorGoal.class
                            && state.m_60734_() instanceof TrapDoorBlock;
                    if (door || gate || trapdoor) {
                        // A door is recorded by its lower half.
                        if (door && state.m_61143_(DoorBlock.f_52730_)
                                == DoubleBlockHalf.UPPER) {
                            pos = pos.m_7495_();
                        }
                        closing = new Closing(mob.m_9236_(), pos.m_7949_(),
                                state.m_60734_(), door);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Without a readable panel the goal is stopped without a closing marker.
            }
        }
        // The outer marker is saved and restored in finally, so nested stops keep it. A stop
        // without a readable panel clears any inherited marker for the length of its call.
        Closing previous = CLOSING.get();
        if (closing != null) CLOSING.set(closing); else CLOSING.remove();
        try {
            goal.m_8041_();
        } finally {
            if (previous == null) CLOSING.remove();
            else CLOSING.set(previous);
        }
    }
}
