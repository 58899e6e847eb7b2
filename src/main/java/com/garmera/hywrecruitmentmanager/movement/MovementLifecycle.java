/*
 * Runs the server-side work of mounts, networks, movement, formations and combat once per tick,
 * and tears down a player's commands when they log out, change dimension or die. The tick order is
 * fixed: mount and network ticks run first. MovementService.tick runs next, and its per-owner
 * results are sent as responses. Formation and combat ticks run last. All three player events
 * release the same seven per-player states in the same order.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.network.CombatNetwork;
import com.garmera.hywrecruitmentmanager.formation.FormationService;
import com.garmera.hywrecruitmentmanager.formation.network.FormationNetwork;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.mounts.network.MountNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.MovementNetwork;
import com.garmera.hywrecruitmentmanager.movement.network.MovementResponse;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Server-side movement clock and per-player cleanup. */
public final class MovementLifecycle {
    private MovementLifecycle() {
    }

    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so each service ticks once per server tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        MountService.tick(server);
        MountNetwork.tick(server);
        MovementNetwork.tick(server);
        FormationNetwork.tick(server);
        CombatNetwork.tick(server);
        // MovementService.tick returns results keyed by owner UUID, which are looked up among the
        // online players.
        for (var plan : MovementService.tick(server).entrySet()) {
            ServerPlayer owner = server.m_6846_().m_11259_(plan.getKey());
            // If the owner is not online, that owner's results for this tick are dropped.
            if (owner == null) continue;
            // Results go out in batches of at most 256 with request id -1L. For example, 600
            // results become slices 0–255, 256–511 and 512–599, which is three messages.
            for (int offset = 0; offset < plan.getValue().size(); offset += 256) {
                List<MovementResponse.UnitResult> chunk = plan.getValue().subList(offset, Math.min(offset + 256, plan.getValue().size()));
                MovementNetwork.sendResponse(owner, MovementService.response(-1L, chunk));
            }
        }
        FormationService.tick(server);
        CombatService.tick(server);
    }

    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            MountNetwork.forget(player);
            CombatService.cancelOwner(player);
            CombatNetwork.forget(player);
            FormationService.cancelOwner(player);
            FormationNetwork.forget(player);
            MovementService.cancelOwner(player);
            MovementNetwork.forget(player);
        }
    }

    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    public static void died(LivingDeathEvent event) {
        // A canceled death leaves the player's commands alone.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    /**
     * Performs the same steps, in the same order, as loggedOut.
     */
    private static void cancel(ServerPlayer player) {
        MountNetwork.forget(player);
        CombatService.cancelOwner(player);
        CombatNetwork.forget(player);
        FormationService.cancelOwner(player);
        FormationNetwork.forget(player);
        MovementService.cancelOwner(player);
        MovementNetwork.forget(player);
    }
}
