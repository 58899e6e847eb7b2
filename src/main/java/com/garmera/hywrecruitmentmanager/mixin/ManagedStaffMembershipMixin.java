/*
 * Mirrors each staff add/remove entity request into StaffUnits.edit while leaving the native
 * handler in place. The injection runs at the head of handle, queues its own task and then lets
 * handle continue, so both this edit and whatever handle does still happen. The StaffPacketFields
 * accessors supply the staff UUID, the unit UUID and whether the entity is being added or removed.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.command.StaffPacketFields;
import com.garmera.hywrecruitmentmanager.command.StaffUnits;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.network.packets.CommandStaffAddEntityPacket;

@Mixin(value = CommandStaffAddEntityPacket.class, remap = false)
public abstract class ManagedStaffMembershipMixin
        implements StaffPacketFields {
    @Shadow @Final private UUID staffUUID;
    @Shadow @Final private UUID entityUUID;
    @Shadow @Final private boolean isAdding;

    @Override @Accessor("staffUUID") public abstract UUID hyrmStaff();
    @Override @Accessor("entityUUID") public abstract UUID hyrmUnit();
    @Override @Accessor("isAdding") public abstract boolean hyrmAdding();

    @Inject(method = "handle", at = @At("HEAD"))
    private static void hyrm$membership(CommandStaffAddEntityPacket packet,
                                        Supplier<NetworkEvent.Context> context,
                                        CallbackInfo ci) {
        // The cast succeeds because this mixin applies StaffPacketFields to the packet class.
        StaffPacketFields fields = (StaffPacketFields) packet;
        NetworkEvent.Context ctx = context.get();
        // The task is queued at the head of handle, ahead of anything handle itself queues
        // afterwards.
        ctx.enqueueWork(() -> StaffUnits.edit(
                ctx.getSender(),
                fields.hyrmStaff(),
                fields.hyrmUnit(),
                fields.hyrmAdding()
        ));
    }
}
