/*
 * Intercepts two MoveControl entry points for mobs whose movement this mod steers. A strafe
 * request is suppressed and undone for units whose behaviour rules forbid strafing, dropped while
 * RangedCombatMovement blocks native strafing, or consumed by RangedCombatMovement. A call to set
 * a wanted position is dropped while ranged movement or positioning holds the mob, unless it comes
 * from this mod's own movement writer or from retreat navigation.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ai.RangedCombatMovement;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedPositioning;
import com.garmera.hywrecruitmentmanager.combat.ai.RetreatNavigation;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MoveControl.class)
public abstract class ManagedStrafingMixin {
    @Shadow @Final protected Mob f_24974_;
    @Shadow protected MoveControl.Operation f_24981_;
    @Shadow protected float f_24979_;
    @Shadow protected float f_24980_;

    @Inject(method = "strafe", at = @At("HEAD"), cancellable = true)
    private void hyrm$strafe(float forward, float sideways, CallbackInfo ci) {
        // Besides cancelling, the pending strafe is undone: a STRAFE operation is reset to WAIT,
        // both float fields are zeroed and the mob is given 0 through m_21570_ and m_21564_, so a
        // strafe set earlier does not keep moving the mob.
        if (UnitBehaviorRules.blocksStrafe(this.f_24974_)) {
            if (this.f_24981_ == MoveControl.Operation.STRAFE) {
                this.f_24981_ = MoveControl.Operation.WAIT;
            }
            this.f_24979_ = 0.0F;
            this.f_24980_ = 0.0F;
            this.f_24974_.m_21570_(0.0F);
            this.f_24974_.m_21564_(0.0F);
            ci.cancel();
            return;
        }

        if (RangedCombatMovement.blocksNativeStrafe(this.f_24974_)) {
            ci.cancel();
            return;
        }

        // A true result means prepareNativeStrafe handled the request; false lets the vanilla
        // strafe run with the given forward and sideways values.
        if (RangedCombatMovement.prepareNativeStrafe(
                this.f_24974_,
                forward,
                sideways
        )) {
            ci.cancel();
        }
    }

    @Inject(method = "setWantedPosition",
            at = @At("HEAD"),
            cancellable = true)
    private void hyrm$localRangedMovement(
            double x, double y, double z, double speed,
            CallbackInfo ci) {
        // The first two checks exempt calls made while the mod itself writes movement or while
        // retreat navigation supplies input, so those paths can still move a mob that ranged
        // combat otherwise holds.
        if (!RangedCombatMovement.writing(this.f_24974_)
                && !RetreatNavigation.navigationInput(this.f_24974_)
                && (RangedCombatMovement.ownsMovement(this.f_24974_)
                || RangedPositioning.holds(this.f_24974_))) {
            ci.cancel();
        }
    }
}
