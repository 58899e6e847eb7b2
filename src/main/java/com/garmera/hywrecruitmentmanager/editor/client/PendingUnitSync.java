/*
 * Queues scale packets that ScaleRuntime.applyClient could not apply yet, keyed by unit UUID, so a
 * newer packet replaces an older one for the same unit. At the end of each client tick every
 * queued packet is retried. A packet is dropped once it applies or once its 200-tick lifetime has
 * passed. The queue and the tick counter belong to one client level: a level change or a logout
 * clears both.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holds scale packets that could not be applied yet and retries them every client tick. */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "hyw_recruitment_manager")
public final class PendingUnitSync {
    private record Pending(ScaleRuntime.ScalePacket packet, long expires) {}

    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();
    private static ClientLevel level;
    private static long tick;

    private PendingUnitSync() {}

    private static void resetIfWorldChanged() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            PENDING.clear();
            level = current;
            tick = 0L;
        }
    }

    public static void accept(ScaleRuntime.ScalePacket packet) {
        resetIfWorldChanged();
        if (ScaleRuntime.applyClient(packet)) {
            PENDING.remove(packet.uuid());
            return;
        }
        // With no level loaded, a packet that failed to apply is dropped rather than queued.
        if (level == null) return;
        // Evict the oldest entry once the queue is full.
        if (PENDING.size() >= 4096 && !PENDING.containsKey(packet.uuid())) {
            // Keys iterate in insertion order, so the first key is the oldest. Putting an existing
            // UUID again keeps its place and never evicts.
            PENDING.remove(PENDING.keySet().iterator().next());
        }
        PENDING.put(packet.uuid(), new Pending(packet, tick + 200L));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        resetIfWorldChanged();
        tick++;
        // Expiry is tested first, so an expired entry is not retried. Example: a packet queued at
        // tick 5 expires at 205 and is removed on tick 206 unless it applies sooner.
        PENDING.values().removeIf(entry -> entry.expires() < tick
                || ScaleRuntime.applyClient(entry.packet()));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        PENDING.clear();
        level = null;
        tick = 0L;
    }
}
