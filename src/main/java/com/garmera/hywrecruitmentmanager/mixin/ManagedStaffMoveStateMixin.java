/*
 * Lets StaffUnits.render handle staff move commands with mode 1, using the packet's staff UUID,
 * target position and priority exposed through StaffRenderFields. The hook sits at the head of
 * handlePacket, which already receives the sending player, and cancels the native handling
 * whenever render returns true.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.command.StaffRenderFields;
import com.garmera.hywrecruitmentmanager.command.StaffUnits;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.network.packets.CommandStaffMovePacket;

@Mixin(value = CommandStaffMovePacket.class, remap = false)
public abstract class ManagedStaffMoveStateMixin
        implements StaffRenderFields {
    @Override
    @Accessor("staffUUID")
    public abstract UUID hyrmStaff();

    @Override
    @Accessor("targetPos")
    public abstract BlockPos hyrmPoint();

    @Override
    @Accessor("priority")
    public abstract int hyrmPriority();

    @Inject(method = "handlePacket", at = @At("HEAD"), cancellable = true)
    private static void hyrm$state(ServerPlayer player,
                                   CommandStaffMovePacket packet,
                                   CallbackInfo ci) {
        // A true result means render took over, so cancelling keeps the native move from also
        // being applied.
        if (StaffUnits.render(
                player,
                (StaffRenderFields) packet,
                1
        )) {
            ci.cancel();
        }
    }
}
