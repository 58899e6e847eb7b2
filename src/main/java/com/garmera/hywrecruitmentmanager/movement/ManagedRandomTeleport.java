/*
 * Keeps a per-thread nesting count of entities that are inside managed moves and refuses other
 * sizeable position jumps of managed mobs. Each enterMove must be paired with an exitMove on the
 * same thread, and clear drops the count outright. reject lets a jump through during a mage spell
 * callback or while the mob is in MOVING. It also lets a jump through when a FollowEntityGoal
 * frame is among the nearest 48 stack frames.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import ydmsama.hundred_years_war.main.entity.goals.FollowEntityGoal;

/** Marks managed moves in progress so that other positional jumps can be told apart as random teleports. */
public final class ManagedRandomTeleport {
    /**
     * Identity keys keep entities with equal equals() apart, and the ThreadLocal keeps counts on
     * one thread from hiding moves on another.
     */
    private static final ThreadLocal<Map<Entity, Integer>> MOVING =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private ManagedRandomTeleport() {
    }

    public static void enterMove(Entity entity) {
        MOVING.get().merge(entity, 1, Integer::sum);
    }

    public static void exitMove(Entity entity) {
        Map<Entity, Integer> map = MOVING.get();
        // A count of 2 drops to 1, and a count of 1 removes the entry, so nested moves only end at
        // the outermost exit.
        map.computeIfPresent(entity, (e, n) -> n <= 1 ? null : n - 1);
        // The per-thread map is discarded when it is empty, and the next get builds a fresh one.
        if (map.isEmpty()) MOVING.remove();
    }

    public static void clear(Entity entity) {
        MOVING.get().remove(entity);
        if (MOVING.get().isEmpty()) MOVING.remove();
    }

    /** Rejects teleports outside managed moves, except during mage spell callbacks and follow goals. */
    public static boolean reject(Entity entity, double x, double y, double z) {
        if (entity instanceof Mob caster && MageCasting.spellCallback(caster)) return false;
        if (!(entity instanceof Mob mob) || mob.m_9236_().f_46443_ || !mob.isAddedToWorld()
                || mob.f_19797_ <= 0 || mob.m_20159_()
                || !NativeTemplateSettings.behavior(mob).preventRandomTeleport()
                || ManagedSpawnContext.current() != mob || MOVING.get().containsKey(mob)
                || mob.m_20275_(x, y, z) <= 0.25) return false;
        // The walk stops after 48 frames, so a FollowEntityGoal caller deeper than that does not
        // exempt the move.
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.limit(48).noneMatch(frame ->
                        FollowEntityGoal.class.isAssignableFrom(frame.getDeclaringClass())));
    }
}
