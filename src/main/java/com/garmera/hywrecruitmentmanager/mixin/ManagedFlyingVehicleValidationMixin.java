/*
 * After the server has handled a vehicle move packet, resets the shadowed boolean f_9738_ to false
 * for the connection's player whenever FlyingMountControl.protectedFlight approves that player.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.mounts.FlyingMountControl;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clears the vehicle floating flag after a vehicle move for players whose flight
 * FlyingMountControl protects.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ManagedFlyingVehicleValidationMixin {
    /**
     * The connection's ServerPlayer, which is the only input passed to FlyingMountControl.
     */
    @Shadow public ServerPlayer f_9743_;
    @Shadow private boolean f_9738_;

    @Inject(method = "handleMoveVehicle", at = @At("RETURN"))
    private void hyrm$allowOwnedArmyFlight(final ServerboundMoveVehiclePacket packet,
            final CallbackInfo ci) {
        // Injected at RETURN, so this runs after every exit from handleMoveVehicle and overrides
        // whatever value the handler left in f_9738_.
        if (FlyingMountControl.protectedFlight(f_9743_)) f_9738_ = false;
    }
}
