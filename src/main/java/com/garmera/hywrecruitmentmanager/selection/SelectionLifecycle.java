/*
 * Forge event handlers that keep each server player's client-side selection current by sending
 * SelectionSnapshot values through SelectionNetwork. PUBLISHED remembers, per player UUID, the
 * last snapshot sent and the f_19797_ value at that moment, and tick uses it to skip resends of an
 * unchanged snapshot. Login, dimension change, respawn and an uncanceled death each clear the
 * selection and publish at once, while logout drops the player from SelectionService,
 * SelectionNetwork and PUBLISHED.
 */
package com.garmera.hywrecruitmentmanager.selection;

import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public final class SelectionLifecycle {
    private static final Map<UUID, Published> PUBLISHED = new HashMap<>();

    private SelectionLifecycle() {
    }

    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase, for a ServerPlayer that is not a FakePlayer, and only when
        // f_19797_ is a multiple of 20, so the snapshot is rebuilt at most once per 20 steps of
        // that counter.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player
                && !(player instanceof FakePlayer)
                && player.f_19797_ % 20 == 0) {
            SelectionSnapshot snapshot = SelectionService.snapshot(player);
            Published previous = PUBLISHED.get(player.m_20148_());
            // Sends when nothing was published yet, when the snapshot differs, or when f_19797_
            // has moved on by 100 or more; a snapshot published at 200 and left unchanged is sent
            // again at 300.
            if (previous == null
                    || !previous.snapshot.equals(snapshot)
                    || player.f_19797_ - previous.tick >= 100) {
                publish(player, snapshot);
            }
        }
    }

    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SelectionService.clear(player);
            publish(player, SelectionService.snapshot(player));
        }
    }

    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SelectionService.forget(player);
            SelectionNetwork.forget(player);
            PUBLISHED.remove(player.m_20148_());
        }
    }

    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    public static void died(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            reset(player);
        }
    }

    private static void reset(ServerPlayer player) {
        SelectionService.clear(player);
        publish(player, SelectionService.snapshot(player));
    }

    /**
     * Records the snapshot only after sending it, so tick compares against what was last sent to
     * this player.
     */
    public static void publish(ServerPlayer player, SelectionSnapshot snapshot) {
        SelectionNetwork.sendSnapshot(player, snapshot);
        PUBLISHED.put(player.m_20148_(), new Published(snapshot, player.f_19797_));
    }

    /**
     * Forgets every player's last send, so each player is published from scratch after a restart.
     */
    public static void stop() {
        PUBLISHED.clear();
        SelectionNetwork.stop();
    }

    private record Published(SelectionSnapshot snapshot, int tick) {
    }
}
