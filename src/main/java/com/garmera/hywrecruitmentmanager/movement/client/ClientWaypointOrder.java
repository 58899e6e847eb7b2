/*
 * Keeps a per-entity WaypointOrder history of recorded preview targets. ClientMovement uses it to
 * order targets and to tell move points from attack points. The map is weakly keyed, and every
 * public method first calls session, which wipes the history whenever the client level differs
 * from the one last seen.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import com.garmera.hywrecruitmentmanager.movement.data.WaypointOrder;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import ydmsama.hundred_years_war.client.freecam.selection.TargetInfo;

public final class ClientWaypointOrder {
    private static final Map<Entity, WaypointOrder<TargetInfo>> orders = new WeakHashMap<>();
    private static ClientLevel level;

    private ClientWaypointOrder() {}

    public static void reset(ClientLevel nextLevel) {
        orders.clear();
        level = nextLevel;
    }

    private static void session() {
        if (level != Minecraft.m_91087_().f_91073_) reset(Minecraft.m_91087_().f_91073_);
    }

    public static void record(Entity unit, TargetInfo target, boolean queued) {
        session();
        // A history is created the first time a unit records a target.
        orders.computeIfAbsent(unit, ignored -> new WaypointOrder<>()).record(target, queued);
    }

    public static CopyOnWriteArraySet<TargetInfo> ordered(Entity unit, Collection<TargetInfo> targets) {
        session();
        var order = orders.get(unit);
        return new CopyOnWriteArraySet<>(order == null ? targets : order.ordered(targets));
    }

    /**
     * Returns true only when the point is recorded as an attack target and not also as a move
     * target at the same position.
     */
    public static boolean isAttackDestination(Entity unit, BlockPos point) {
        session();
        var order = orders.get(unit);
        if (order == null) return false;
        var move = order.contains(new TargetInfo("target", point, null))
                || order.contains(new TargetInfo("formTarget", point, null));
        return !move && (order.contains(new TargetInfo("attackTarget", point, null))
                || order.contains(new TargetInfo("formAttackTarget", point, null)));
    }
}
