/*
 * Hooks the staff attack command packet so that StaffUnits.render gets the first chance to handle
 * it with mode 2, and the native handler runs only when render declines. The accessors expose the
 * packet's staff and target UUIDs through StaffRenderFields, which render reads after the packet
 * is cast. The redirect replaces the enqueueWork call inside handle and wraps the native runnable
 * rather than discarding it.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.command.StaffRenderFields;
import com.garmera.hywrecruitmentmanager.command.StaffUnits;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ydmsama.hundred_years_war.main.network.packets.CommandStaffAttackPacket;

@Mixin(value = CommandStaffAttackPacket.class, remap = false)
public abstract class ManagedStaffAttackStateMixin
        implements StaffRenderFields {
    @Override
    @Accessor("staffUUID")
    public abstract UUID hyrmStaff();

    @Override
    @Accessor("targetEntityUUID")
    public abstract UUID hyrmTarget();

    @Redirect(
            method = "handle",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/network/NetworkEvent$Context;enqueueWork(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;")
    )
    private static CompletableFuture<Void> hyrm$state(
            NetworkEvent.Context ctx, Runnable nativeWork,
            CommandStaffAttackPacket packet,
            Supplier<NetworkEvent.Context> supplier) {
        // The choice is made inside the queued task, so render and the fallback both run on the
        // server thread when the work executes. A true result from render skips the native work
        // entirely.
        return ctx.enqueueWork(() -> {
            if (!StaffUnits.render(
                    ctx.getSender(),
                    (StaffRenderFields) packet,
                    2
            )) {
                nativeWork.run();
            }
        });
    }
}
