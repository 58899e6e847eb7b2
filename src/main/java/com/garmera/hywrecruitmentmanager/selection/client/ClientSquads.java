/*
 * Holds one squad request (number 0 to 9, with a create flag) and sends it only once the
 * server-confirmed selection matches the selection captured at request time. Each tick end
 * rechecks the intent from ClientSelection and waits for readyForOrder to return a snapshot. It
 * then sends the request with that snapshot's dimension and revision. A new call replaces any held
 * request.
 */
package com.garmera.hywrecruitmentmanager.selection.client;

import com.garmera.hywrecruitmentmanager.selection.SelectionSnapshot;
import com.garmera.hywrecruitmentmanager.selection.network.SelectionNetwork;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientSquads {
    /**
     * selection is the order intent at request time, compared position by position every tick.
     */
    private record Pending(int number, boolean create, List<UUID> selection, long started,
                           ClientLevel level) {}
    private static Pending pending;
    private ClientSquads() {}

    public static void request(int number, boolean create) {
        Minecraft mc = Minecraft.m_91087_();
        // A missing level or out-of-range number ignores the call and keeps any held request.
        if (mc.f_91073_ == null || number < 0 || number > 9) return;
        pending = new Pending(number, create, List.copyOf(ClientSelection.orderIntent()), System.nanoTime(), mc.f_91073_);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pending == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Pending order = pending;
        // Drop the request after a level change, a 15 s timeout or a changed selection.
        if (mc.f_91073_ != order.level || System.nanoTime() - order.started > 15_000_000_000L
                || !order.selection.equals(ClientSelection.orderIntent())) { pending = null; return; }
        // Can wait several ticks until the server acknowledges the selection.
        Optional<SelectionSnapshot> ready = ClientSelection.readyForOrder(order.selection);
        if (ready.isEmpty()) return;
        SelectionNetwork.sendSquad(new SelectionNetwork.SquadRequest(ready.get().dimension(),
                ready.get().state().revision(), order.number, order.create));
        pending = null;
    }
}
