/*
 * Keeps managed flying mobs from wandering when idle and holds them at their flight altitude.
 * suppress decides whether random flight should be cancelled, and stopIntent uses it to zero
 * velocity and movement inputs. travel either replaces normal travel with vertical easing toward
 * FlightAltitude's target or falls back to stopIntent. Both return true when they handled the
 * tick, so the caller's own travel can be skipped.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedPositioning;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class IdleFlightControl {
    private IdleFlightControl() { }

    /**
     * Every condition must hold: f_46443_ false, a managed mob with suppressRandomFlight, altitude
     * support, no m_20159_, no player from m_6688_, f_20916_ not positive, no target, no fighting,
     * and neither navigation nor MovementService in control.
     */
    public static boolean suppress(Mob mob) {
        return !mob.m_9236_().f_46443_
                && NativeTemplateSettings.managed(mob)
                && NativeTemplateSettings.behavior(mob).suppressRandomFlight()
                && FlightAltitude.supports(mob)
                && !mob.m_20159_()
                && !(mob.m_6688_() instanceof Player)
                && mob.f_20916_ <= 0
                && mob.m_5448_() == null
                && !CombatService.isFighting(mob)
                && !NavigationController.isControlled(mob)
                && !MovementService.isActive(mob);
    }

    public static boolean stopIntent(Mob mob) {
        // When suppression does not apply, nothing is touched and the caller keeps its normal
        // behaviour.
        if (!suppress(mob)) return false;
        mob.m_20256_(Vec3.f_82478_);
        mob.m_21570_(0.0F);
        mob.m_21567_(0.0F);
        mob.m_21564_(0.0F);
        return true;
    }

    public static boolean travel(Mob mob) {
        // Custom travel needs either flight enabled with the mob flying, or a target with a native
        // ranged attack, plus active altitude and no navigation control, m_20159_ or player from
        // m_6688_.
        if (mob.m_9236_().f_46443_
                || !NativeTemplateSettings.managed(mob)
                || !(NativeTemplateSettings.behavior(mob).extensions().enableFlight()
                && HybridLocomotion.flying(mob)
                || mob.m_5448_() != null && CombatReach.usesNativeRangedAttack(mob))
                || !FlightAltitude.active(mob)
                || NavigationController.isControlled(mob)
                || mob.m_20159_()
                || mob.m_6688_() instanceof Player) {
            // Otherwise only idle suppression may take over; false means the caller travels as
            // usual.
            if (!stopIntent(mob)) return false;
            mob.m_267651_(true);
            return true;
        }
        double speed = NavigationController.formationTravelSpeed(mob);
        // Vertical speed eases toward the target altitude, capped by the travel speed.
        double dy = FlightAltitude.target(
                mob, mob.m_20182_()).f_82480_ - mob.m_20186_();
        Vec3 natural = mob.m_20184_();
        // Combat locks and ranged holding keep the mob in place horizontally while it still
        // corrects altitude.
        boolean stationary = CombatService.locksNaturalTravel(mob)
                || RangedPositioning.holds(mob);
        Vec3 velocity = new Vec3(
                stationary ? 0.0 : natural.f_82479_,
                Mth.m_14008_(dy * 0.25, -speed, speed),
                stationary ? 0.0 : natural.f_82481_);
        mob.m_20256_(velocity);
        mob.m_6478_(MoverType.SELF, velocity);
        mob.m_183634_();
        mob.m_267651_(true);
        return true;
    }
}
