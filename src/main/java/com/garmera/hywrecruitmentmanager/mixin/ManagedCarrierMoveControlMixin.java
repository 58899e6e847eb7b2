/*
 * Blocks MoveControl's two movement entry points, setWantedPosition and strafe, for mobs that
 * navigation or combat rules say must not travel on their own. Both hooks ask NavigationController
 * first and CombatService second. Only a combat lock also calls stop, which rewrites the shadowed
 * controller state from the mob's current values unless a player holds the controls.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Owner-only carrier travel. */
@Mixin(MoveControl.class)
public abstract class ManagedCarrierMoveControlMixin {
    @Shadow @Final protected Mob f_24974_;
    @Shadow protected double f_24975_;
    @Shadow protected double f_24976_;
    @Shadow protected double f_24977_;
    @Shadow protected double f_24978_;
    @Shadow protected float f_24979_;
    @Shadow protected float f_24980_;

    @Inject(method = "setWantedPosition", at = @At("HEAD"), cancellable = true)
    private void hyrm$noAutonomousCarrierTravel(double x, double y, double z, double speed, CallbackInfo ci) {
        // A move NavigationController refuses is simply dropped, so the shadowed fields keep
        // whatever an earlier call set. The combat branch below clears them as well.
        if (!NavigationController.permitsCarrierMove(f_24974_, x, y, z)) {
            ci.cancel();
            return;
        }
        // Reached only when navigation allows the move. Under a combat lock the call is cancelled
        // and the controller is reset, so values from an earlier setWantedPosition are overwritten
        // too.
        if (CombatService.locksNaturalTravel(f_24974_)) {
            stop();
            ci.cancel();
        }
    }

    @Inject(method = "strafe", at = @At("HEAD"), cancellable = true)
    private void hyrm$noCarrierStrafe(float forward, float side, CallbackInfo ci) {
        // Strafing is refused outright for a controlled army carrier, with no reset. Every other
        // mob falls through to the same combat lock used by setWantedPosition.
        if (NavigationController.isControlled(f_24974_) && MountService.isArmyCarrier(f_24974_)) {
            ci.cancel();
            return;
        }
        if (CombatService.locksNaturalTravel(f_24974_)) {
            stop();
            ci.cancel();
        }
    }

    /**
     * Shared reset for both combat-locked hooks. When it returns early, the hooks still cancel, so
     * the call is dropped but the rider-held state survives.
     */
    private void stop() {
        // Never erase a real rider's control.
        if (f_24974_.m_6688_() instanceof Player) {
            return;
        }
        // The first three shadowed doubles take the mob's own m_20185_, m_20186_ and m_20189_
        // values. The remaining double and both floats become zero.
        f_24975_ = f_24974_.m_20185_();
        f_24976_ = f_24974_.m_20186_();
        f_24977_ = f_24974_.m_20189_();
        f_24978_ = 0.0D;
        f_24979_ = 0.0F;
        f_24980_ = 0.0F;
        // Zeroes the same way through m_21564_ and m_21570_ on the mob itself, not just on the
        // controller fields.
        f_24974_.m_21564_(0.0F);
        f_24974_.m_21570_(0.0F);
        // The three-zero m_20334_ call is made only for mobs FlightAltitude.supports accepts.
        if (FlightAltitude.supports(f_24974_)) {
            f_24974_.m_20334_(0.0D, 0.0D, 0.0D);
        }
    }
}
