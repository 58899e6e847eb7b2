/*
 * Replaces the MoveControl tick in the server AI step with an ordered chain.
 * HybridLocomotion.enforce always runs first. Then commanded steering, commanded flight or an
 * idle-flight stop can claim the tick by returning true, which ends it. Next, mobs that are not
 * player-ridden may be held in place. Only when nothing earlier ends the tick does the original
 * control pass to ManagedLadderNavigation.tick, followed by ranged steering, retreat facing and
 * jump recovery.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedCombatMovement;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedPositioning;
import com.garmera.hywrecruitmentmanager.movement.FlightAltitude;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;
import com.garmera.hywrecruitmentmanager.movement.IdleFlightControl;
import com.garmera.hywrecruitmentmanager.movement.navigation.CommandJumpRecovery;
import com.garmera.hywrecruitmentmanager.movement.navigation.CustomCommandSteering;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedLadderNavigation;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Replaces the move control tick in the server AI step with the managed movement handling. */
@Mixin(Mob.class)
public abstract class ManagedNaturalMoveTickMixin {
    @Redirect(method = "serverAiStep", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/control/MoveControl;tick()V"))
    private void hyrm$stationaryCombatKeepsAttacks(MoveControl control) {
        Mob mob = (Mob) (Object) this;
        HybridLocomotion.enforce(mob);
        if (CustomCommandSteering.tickMoveControl(mob)) return;
        if (NavigationController.tickCommandedFlight(mob)) return;
        if (IdleFlightControl.stopIntent(mob)) return;
        // && binds tighter than ||, so a mob holds if travel is locked, or if ranged positioning
        // holds it and it has no native strafe input. A Player rider never holds.
        if (!(mob.m_6688_() instanceof Player) && (CombatService.locksNaturalTravel(mob)
                || RangedPositioning.holds(mob) && !RangedCombatMovement.nativeStrafeInput(mob))) {
            // Hold position: zero the travel inputs instead of running the move control.
            mob.m_21570_(0.0F);
            mob.m_21564_(0.0F);
            mob.m_21567_(0.0F);
            // Velocity is zeroed only for mobs that FlightAltitude supports and whose motion no
            // skill owns; other mobs keep their current velocity.
            if (FlightAltitude.supports(mob) && !SkillRuntime.ownsMotion(mob)) {
                mob.m_20334_(0.0D, 0.0D, 0.0D);
            }
            // Returning here skips ladder navigation and the steering steps for this tick.
            return;
        }
        // The redirected control goes to the ladder navigation, which decides how to tick it.
        ManagedLadderNavigation.tick(mob, control);
        RangedCombatMovement.steerObstacleStep(mob);
        RangedCombatMovement.faceRetreatTarget(mob);
        CommandJumpRecovery.tick(mob);
    }
}
