/*
 * Decides whether a mob can walk to an alert position without blocking a tick. `request` answers
 * at once when the result is no longer wanted (false) or the mob flies directly (true). Otherwise
 * it starts a ground route search and queues it with the game time. At the end of each server
 * tick, every queued search advances, until it finishes, stops being wanted, or is older than the
 * timeout. Only then is it closed, removed, and answered. When the server stops, every queued
 * search is closed and the queue is cleared without calling the callbacks.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.movement.navigation.HywGroundRoutes;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Whether an ally can walk to an alert position, found with the budgeted ground route search over later ticks.
 * Each request's callback runs exactly once: false as soon as the request is no longer wanted or times out.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class AlertReachability {
    /**
     * Counted from the level's game time at request; a request exactly 200 ticks old is still
     * served.
     */
    private static final long TIMEOUT_TICKS = 200L;
    private static final List<Pending> PENDING = new ArrayList<>();

    private record Pending(Mob mob, HywGroundRoutes.Search search, BooleanSupplier wanted, Consumer<Boolean> done,
            long started) {}

    private AlertReachability() {
    }

    public static void request(Mob mob, Vec3 destination, BooleanSupplier wanted, Consumer<Boolean> done) {
        if (!wanted.getAsBoolean()) {
            done.accept(false);
        } else if (NavigationController.usesDirectFlight(mob)) {
            done.accept(true);
        } else {
            // Search range is the distance rounded up plus 24, kept between 64 and 256. A distance
            // of 10 gives 34, raised to 64; a distance of 300 gives 324, cut to 256.
            int range = Math.min(256, Math.max(64, (int) Math.ceil(mob.m_20182_().m_82554_(destination)) + 24));
            PENDING.add(new Pending(mob, HywGroundRoutes.begin(mob, destination, range, true), wanted, done,
                    mob.m_9236_().m_46467_()));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Iterates over a copy because entries are removed in the loop and callbacks may queue new
        // requests.
        for (Pending pending : List.copyOf(PENDING)) {
            long now = pending.mob().m_9236_().m_46467_();
            boolean wanted = pending.wanted().getAsBoolean() && now - pending.started() <= TIMEOUT_TICKS;
            if (wanted) {
                pending.search().tick(now);
                if (pending.search().pending()) continue;
            }
            pending.search().close();
            PENDING.remove(pending);
            Path path = pending.search().result();
            // True only when the request was still wanted, the search produced a path, and that
            // path's own check passes.
            pending.done().accept(wanted && path != null && path.m_77403_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Searches are closed so none stays open across a server restart.
        PENDING.forEach(pending -> pending.search().close());
        PENDING.clear();
    }
}
