/*
 * Takes over move control and travel for commanded mobs using ground or flying path navigation.
 * This applies when the controller class lies outside the net.minecraft and hundred_years_war
 * packages, or the mob is an autonomous hybrid. tickMoveControl zeroes the native inputs, turns
 * the mob toward NavigationController's commanded target and sets its speed. travel then moves
 * ground mobs itself or hands flying ones to NavigationController. A false return from either
 * leaves the mob to its normal handling.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.PlayerMountControl;
import com.garmera.hywrecruitmentmanager.movement.HybridLocomotion;

import java.lang.reflect.Method;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Owns direct commanded movement for supported custom controllers. */
public final class CustomCommandSteering {
    private CustomCommandSteering() {}

    /**
     * The prefix test uses the runtime class name, so an autonomous hybrid passes regardless of
     * its controller, but either navigation type is still required.
     */
    public static boolean supports(Mob mob) {
        String controller = mob.m_21566_().getClass().getName();
        boolean autonomousHybrid = PlayerMountControl.autonomous(mob) && HybridLocomotion.supports(mob);
        return (autonomousHybrid
                || (!controller.startsWith("net.minecraft.")
                && !controller.startsWith("ydmsama.hundred_years_war.")))
                && (mob.m_21573_() instanceof GroundPathNavigation
                || mob.m_21573_() instanceof FlyingPathNavigation);
    }

    public static boolean directFlight(Mob mob) {
        return enabled(mob) && supports(mob)
                && mob.m_21573_() instanceof FlyingPathNavigation;
    }

    /**
     * Steering is enabled by the behavior override, by autonomy, or by a hybrid currently in
     * GROUND mode.
     */
    private static boolean enabled(Mob mob) {
        return NativeTemplateSettings.behavior(mob).movementSteeringOverride()
                || PlayerMountControl.autonomous(mob)
                || (HybridLocomotion.supports(mob) && HybridLocomotion.get(mob)
                == HybridLocomotion.Mode.GROUND);
    }

    /**
     * A mob whose m_6688_ result is a Player is never commanded here.
     */
    private static boolean commanded(Mob mob) {
        return enabled(mob) && supports(mob)
                && NavigationController.isControlled(mob)
                && !(mob.m_6688_() instanceof Player);
    }

    public static boolean tickMoveControl(Mob mob) {
        // When m_6147_ is true nothing is changed and false is returned.
        if (!commanded(mob) || mob.m_6147_()) return false;
        wakeCommandedDormantMob(mob);

        // Clear the native movement inputs; commanded steering drives the mob directly.
        mob.m_21570_(0.0F);
        mob.m_21564_(0.0F);
        mob.m_21567_(0.0F);

        Vec3 target = NavigationController.commandedPathTarget(mob);
        if (target != null) {
            Vec3 delta = target.m_82546_(mob.m_20182_());
            // A near-zero horizontal offset or stationary combat skips turning, but the speed
            // below is still set.
            if (delta.m_165925_() > 1.0e-4 && !NavigationController.isStationaryCombat(mob)) {
                // The angle from m_14136_ is converted from radians to degrees and shifted by 90;
                // an offset of (0, 0, 1) would give 90 - 90 = 0 if the result is the usual atan2.
                float desired = (float)(Mth.m_14136_(delta.f_82481_, delta.f_82479_)
                        * (180.0 / Math.PI)) - 90.0F;
                mob.m_146922_(Mth.m_14094_(
                        mob.m_146908_(), desired, 90.0F));
                mob.m_5616_(mob.m_146908_());
                mob.m_5618_(mob.m_146908_());
                mob.m_21563_().m_24946_(
                        target.f_82479_, mob.m_20188_(), target.f_82481_);
            }
            // Speed is formation speed times commanded speed.
            mob.m_7910_((float)(NavigationController
                    .formationTravelSpeed(mob)
                    * NavigationController.commandedSpeed(mob)));
        }
        return true;
    }

    private record WakeMethods(Method active, Method wake) {}

    /**
     * ClassValue caches the lookup per mob class, including a failed lookup as empty, so
     * reflection runs once per class.
     */
    private static final ClassValue<java.util.Optional<WakeMethods>> WAKE_METHODS =
            new ClassValue<>() {
        @Override
        protected java.util.Optional<WakeMethods> computeValue(Class<?> type) {
            try {
                Method active = type.getMethod("getActive");
                Method wake = type.getMethod("setActive", boolean.class);
                // Only a boolean getActive with a void setActive(boolean) is accepted; any other
                // signature counts as absent.
                return active.getReturnType() == boolean.class
                        && wake.getReturnType() == void.class
                        ? java.util.Optional.of(new WakeMethods(active, wake))
                        : java.util.Optional.empty();
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return java.util.Optional.empty();
            }
        }
    };

    /** Sets a mob's public getActive/setActive flag back to active when it reports inactive. */
    public static void wakeCommandedDormantMob(Mob mob) {
        try {
            WakeMethods methods = WAKE_METHODS.get(mob.getClass()).orElse(null);
            // Boolean.FALSE.equals ignores null and true, so only an explicit false leads to
            // setActive(true).
            if (methods != null && Boolean.FALSE.equals(methods.active().invoke(mob))) {
                methods.wake().invoke(mob, true);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Mobs without a usable active flag are left as they are.
        }
    }

    public static boolean travel(Mob mob) {
        // Climbing and the m_20072_ and m_20077_ states all fall back to native travel.
        if (!commanded(mob) || mob.m_6147_() || mob.m_20072_() || mob.m_20077_()) return false;
        if (NavigationController.usesDirectFlight(mob)) {
            return NavigationController.travelCommandedFlight(mob);
        }

        Vec3 target = NavigationController.commandedPathTarget(mob);
        // With no target the horizontal offset is the zero vector, so the step is empty and only
        // vertical motion continues.
        Vec3 horizontal = target == null ? Vec3.f_82478_ : new Vec3(
                target.f_82479_ - mob.m_20185_(), 0.0,
                target.f_82481_ - mob.m_20189_());
        double speed = NavigationController.formationTravelSpeed(mob)
                * NavigationController.commandedSpeed(mob);
        // The step length is capped by the remaining horizontal distance, so the mob does not pass
        // the target; speed 0.3 with 0.1 left moves 0.1.
        Vec3 step = horizontal.m_82541_().m_82490_(Math.min(speed, horizontal.m_82553_()));
        double vertical = mob.m_20184_().f_82480_;

        // Jump when the target is above step height and horizontally close.
        if (mob.m_20096_() && target != null && target.f_82480_ > mob.m_20186_() + mob.getStepHeight()
                && horizontal.m_165925_() < Math.max(1.0F, mob.m_20205_() * mob.m_20205_())) {
            mob.m_21569_().m_24901_();
        }
        // Vertical velocity is carried over from the current motion, so a jump started above is
        // applied.
        Vec3 motion = new Vec3(step.f_82479_, vertical, step.f_82481_);
        var before = mob.m_20182_();
        mob.m_20256_(motion);
        mob.m_6478_(MoverType.SELF, motion);
        Vec3 remaining = mob.m_20184_();
        // After the move, 0.08 is subtracted unless m_20068_ holds, and the result is scaled by
        // 0.6, 0.98 and 0.6 before being stored as the new motion.
        if (!mob.m_20068_()) remaining = remaining.m_82520_(0.0, -0.08, 0.0);
        mob.m_20256_(remaining.m_82542_(0.6, 0.98, 0.6));
        mob.m_267651_(false);
        // The animation receives the distance actually covered, which can be shorter than the step
        // when the move was blocked.
        NativeMovementAnimation.groundTravel(
                mob, mob.m_20182_().m_82546_(before).m_165924_());
        return true;
    }
}
