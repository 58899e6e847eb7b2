/*
 * Drops OPEN_INVENTORY player commands in the server packet handler when the sending player's
 * m_20202_ is a Mob that MountService.lockedInventory reports as locked. It pairs with the horse
 * screen block above, and every other command passes through untouched.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.MountService;

import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ManagedMountInventoryPacketMixin {
    /**
     * Shadow of the listener's player field, from which the handler reads f_8924_ and calls
     * m_20202_.
     */
    @Shadow
    public ServerPlayer f_9743_;

    @Inject(
            method = "handlePlayerCommand",
            at = @At("HEAD"),
            cancellable = true)
    private void hyrm$denyVehicleInventory(
            ServerboundPlayerCommandPacket packet,
            CallbackInfo callback) {
        // Continues only when f_8924_.m_18695_() is true; otherwise it returns without cancelling
        // and the packet goes to the unchanged handler.
        if (!f_9743_.f_8924_.m_18695_()) {
            return;
        }
        // The pattern variable binds only when m_20202_ returns a Mob, so a null or non-Mob value
        // skips the lock check.
        if (packet.m_134320_() == ServerboundPlayerCommandPacket.Action.OPEN_INVENTORY
                && f_9743_.m_20202_() instanceof Mob mob
                && MountService.lockedInventory(mob)) {
            callback.cancel();
        }
    }
}
