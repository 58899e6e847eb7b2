/*
 * Turns walk/run toggle clicks into one WalkRunNetwork request for the selected units. A click
 * from HywInputRouter calls requestToggle, which records the order intent and a deadline two
 * seconds ahead. Each client tick then retries until ClientSelection.readyForOrder accepts that
 * intent or the deadline passes. The state for this handoff sits in the shared static fields
 * pending and deadline.
 */
package com.garmera.hywrecruitmentmanager.movement.client;

import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.WalkRunMode;
import com.garmera.hywrecruitmentmanager.movement.network.WalkRunNetwork;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.freecam.config.keys.HywInputRouter;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class WalkRunKeys {
    /**
     * Bound by default to mouse button code 3 and limited to the in-game conflict context.
     */
    public static final KeyMapping TOGGLE = new KeyMapping(
            "key.hyw_recruitment_manager.walk_run", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 3,
            "key.categories.hyw_recruitment_manager");
    /**
     * Non-null only between a toggle request and its send, expiry or drop.
     */
    private static List<UUID> pending;
    private static long deadline;
    private WalkRunKeys() {}

    @Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void registerWalkRunModeKey(RegisterKeyMappingsEvent event) {
            final var options = Minecraft.m_91087_().f_91066_;
            // Any mapping already in the options array with the same m_90860_ value as TOGGLE is
            // removed before TOGGLE is registered, so only one entry with that name remains there.
            options.f_92059_ = Arrays.stream(options.f_92059_)
                    .filter(key -> !key.m_90860_().equals(TOGGLE.m_90860_()))
                    .toArray(KeyMapping[]::new);
            event.register(TOGGLE); HywInputRouter.register(TOGGLE);
        }
    }

    private static boolean active() {
        final var minecraft = Minecraft.m_91087_();
        // Toggles count only with a player and a level present, no open screen, and Freecam
        // enabled.
        return minecraft.f_91074_ != null && minecraft.f_91073_ != null && minecraft.f_91080_ == null
                && Freecam.isEnabled();
    }

    /** Starts a walk/run toggle for the current order intent, valid for two seconds. */
    public static void requestToggle() {
        if (active()) {
            pending = ClientSelection.orderIntent();
            deadline = System.nanoTime() + 2_000_000_000L;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        final var minecraft = Minecraft.m_91087_();
        // Clicks counted on TOGGLE itself are drained and ignored; only clicks reported by
        // HywInputRouter start a toggle.
        while (TOGGLE.m_90859_()) {}
        while (HywInputRouter.consumeClick(TOGGLE)) requestToggle();
        // An inactive client or an expired deadline drops the pending request. Before that, an
        // unready selection returns early with pending kept, so it is retried on each tick for up
        // to two seconds.
        if (!active() || System.nanoTime() > deadline) { pending = null; return; }
        if (pending == null) return;
        final var ready = ClientSelection.readyForOrder(pending);
        if (ready.isEmpty()) return;
        boolean allRunning = true;
        boolean any = false;
        final var selected = ClientSelection.eligibleEntities();
        for (UUID id : pending) {
            final var entity = selected.stream().filter(candidate -> candidate.m_20148_().equals(id))
                    .findFirst().orElse(null);
            // Both the selected mob and the mob driving its command unit must allow walk/run, and
            // only the driving mob's running state counts.
            if (entity instanceof Mob mob && WalkRunMode.allowed(mob)) {
                final var command = MountService.commandUnit(mob);
                final Mob target = MountService.drivingMob(command);
                if (WalkRunMode.allowed(target)) { any = true; allRunning &= WalkRunMode.running(target); }
            }
        }
        // Sends !allRunning, so units switch to walking only when every counted unit runs. For
        // example, two running and one walking sends true. When no unit qualifies, nothing is
        // sent, but the request is still cleared.
        if (any) {
            final var snapshot = ready.get();
            WalkRunNetwork.send(new WalkRunNetwork.Request(snapshot.dimension(),
                    snapshot.state().revision(), !allRunning));
        }
        pending = null;
    }
}
