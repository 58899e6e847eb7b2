/*
 * Applies the same wrapping to the staff follow command. The enqueueWork call in handle is
 * redirected so StaffUnits.render is tried first with mode 3, and the native follow work runs only
 * when render returns false. Only the staff UUID is exposed through StaffRenderFields.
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

import ydmsama.hundred_years_war.main.network.packets.CommandStaffFollowPacket;

@Mixin(value = CommandStaffFollowPacket.class, remap = false)
public abstract class ManagedStaffFollowStateMixin
        implements StaffRenderFields {
    @Override
    @Accessor("staffUUID")
    public abstract UUID hyrmStaff();

    @Redirect(
            method = "handle",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/network/NetworkEvent$Context;enqueueWork(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;")
    )
    private static CompletableFuture<Void> hyrm$state(
            NetworkEvent.Context ctx, Runnable nativeWork,
            CommandStaffFollowPacket packet,
            Supplier<NetworkEvent.Context> supplier) {
        // ctx.getSender() is read when the task runs, not when the packet arrives; a false result
        // from render falls back to the unchanged native behaviour.
        return ctx.enqueueWork(() -> {
            if (!StaffUnits.render(
                    ctx.getSender(),
                    (StaffRenderFields) packet,
                    3
            )) {
                nativeWork.run();
            }
        });
    }
}
