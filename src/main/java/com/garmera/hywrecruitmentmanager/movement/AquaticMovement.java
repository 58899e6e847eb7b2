/*
 * Moves managed swimming mobs through water directly instead of by vanilla travel, in one of three
 * ways: a player steering a controlled mount, a commanded destination on the server, or holding a
 * set depth while combat locks natural travel. When holding depth is the only reason and natural
 * travel isn't locked, vanilla travel runs instead, and finishNativeTravel afterwards moves the
 * mob toward the depth target, with NATIVE_TRAVEL pairing nested calls to their finish. The event
 * handlers let depth-holding managed units, and living passengers of rideable managed carriers,
 * breathe underwater, and cancel attacks of one damage type on those passengers.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.FlyingMountControl;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Direct in-water travel and breathing for managed swimming units and
 * players carried by them.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class AquaticMovement {
    // Native travel calls left to vanilla; the depth is corrected once the outermost call finishes.
    private static final Map<Mob, NativeTravel> NATIVE_TRAVEL = new WeakHashMap<>();

    /**
     * startY is the Y at the start of the outermost travel call. depth counts unfinished nested
     * calls and starts at 1 for the call that made the entry.
     */
    private static final class NativeTravel {
        final double startY;
        int depth = 1;

        NativeTravel(double startY) {
            this.startY = startY;
        }
    }

    private AquaticMovement() {
    }

    /**
     * The && short-circuits, so without a steering player or, on the server, a commanded target,
     * travel is never reached, not even for depth holding.
     */
    public static boolean travelCommand(Mob mob) {
        return (FlyingMountControl.controlled(mob) || !mob.m_9236_().f_46443_ && NavigationController.commandedTarget(mob) != null)
                && travel(mob);
    }

    /**
     * Gives false when there is no vehicle, when the vehicle is not a Mob, or when the passenger
     * is dead.
     */
    public static boolean protectedPassenger(Entity passenger) {
        return passenger.m_20202_() instanceof Mob carrier
                && WaterDepth.managed(carrier)
                && MountService.playerRideable(carrier)
                && passenger.m_6084_();
    }

    @SubscribeEvent
    public static void breathe(LivingBreatheEvent event) {
        if (protectedPassenger(event.getEntity())
                || event.getEntity() instanceof Mob mob
                        && (WaterDepth.managed(mob)
                                && NativeTemplateSettings.behavior(mob).maintainWaterDepth())) {
            event.setCanBreathe(true);
            event.setCanRefillAir(true);
            // Refilling by the full maximum air restores the whole supply at once.
            event.setRefillAirAmount(event.getEntity().m_6062_());
        }
    }

    @SubscribeEvent
    public static void waterDamage(LivingAttackEvent event) {
        if (protectedPassenger(event.getEntity())
                && event.getSource().m_276093_(DamageTypes.f_268722_)) {
            // Other damage types still reach protected passengers, and mobs that aren't passengers
            // are never covered here.
            event.setCanceled(true);
        }
    }

    /** Moves a managed unit in water directly; returns whether vanilla travel was replaced. */
    public static boolean travel(Mob mob) {
        // Passengers, unmanaged mobs and mobs out of water always go back to vanilla travel.
        if (!WaterDepth.managed(mob) || mob.m_20159_() || !mob.m_20069_()) {
            return false;
        }
        boolean rider = FlyingMountControl.controlled(mob);
        // Holding depth needs both the template flag and a depth setting other than NORMAL.
        boolean maintain = NativeTemplateSettings.behavior(mob).maintainWaterDepth()
                && WaterDepth.get(mob) != WaterDepth.NORMAL;
        // The client never reads a commanded target, so there only a steering rider can lead to
        // direct travel.
        Vec3 destination = mob.m_9236_().f_46443_ ? null : NavigationController.commandedTarget(mob);
        if (rider || !mob.m_9236_().f_46443_ && (destination != null || maintain)) {
            // With no rider and no destination, holding depth is the only reason to be here.
            // Unless combat locks natural travel, vanilla travel runs, and nested calls only raise
            // the counter. For example, two nested calls give depth 2: the first finish lowers it
            // to 1 and returns, and the second reaches 0 and corrects from the outer startY.
            if (!rider && destination == null && !CombatService.locksNaturalTravel(mob)) {
                NativeTravel pending = NATIVE_TRAVEL.get(mob);
                if (pending == null) {
                    NATIVE_TRAVEL.put(mob, new NativeTravel(mob.m_20186_()));
                } else {
                    pending.depth++;
                }
                return false;
            }
            double speed = NavigationController.formationTravelSpeed(mob);
            Vec3 velocity;
            if (rider) {
                Player player = (Player) mob.m_6688_();
                // The previous, body and head yaw are all set to the rider's yaw too, so the mob
                // turns without easing, and pitch is half the rider's.
                mob.m_146922_(player.m_146908_());
                mob.f_19859_ = mob.m_146908_();
                mob.f_20883_ = mob.m_146908_();
                mob.f_20885_ = mob.m_146908_();
                mob.m_146926_(player.m_146909_() * 0.5F);
                // When this side doesn't run the mob's physics, only the rotation applies, but
                // true is still returned so vanilla travel doesn't move it.
                if (!mob.m_6109_()) {
                    return true;
                }
                double angle = Math.toRadians(player.m_146908_());
                // Backward input is cut to a quarter and strafe is halved; a forward input of -1
                // becomes -0.25.
                double forward = player.f_20902_ < 0.0F ? player.f_20902_ * 0.25 : player.f_20902_;
                double strafe = player.f_20900_ * 0.5;
                // Rotates the strafe and forward pair by the rider's yaw into world X and Z, with
                // the vertical part taken from FlyingMountControl.
                Vec3 input = new Vec3(
                        strafe * Math.cos(angle) - forward * Math.sin(angle),
                        FlyingMountControl.vertical(player, mob),
                        forward * Math.cos(angle) + strafe * Math.sin(angle));
                // Only inputs longer than 1 are normalised, so combined axes can't go over speed
                // while small inputs keep their size.
                if (input.m_82556_() > 1.0) {
                    input = input.m_82541_();
                }
                velocity = input.m_82490_(speed);
            } else if (destination != null) {
                Vec3 delta = destination.m_82546_(mob.m_20182_());
                double commandSpeed = speed * NavigationController.commandedSpeed(mob);
                // The speed is capped at 35% of the remaining distance, so the mob slows on
                // approach: with commandSpeed 0.5 and 1 block left it moves 0.35.
                velocity = delta.m_82541_().m_82490_(Math.min(commandSpeed, delta.m_82553_() * 0.35));
                // Yaw changes only when the horizontal gap is over 0.05 blocks (0.0025 squared),
                // so a target almost straight above or below keeps the facing.
                if (delta.m_165925_() > 0.0025) {
                    float yaw = (float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_));
                    mob.m_146922_(yaw);
                    mob.f_20883_ = yaw;
                }
            } else {
                // The vertical speed is a quarter of the gap to the depth target, clamped to plus
                // or minus speed: 2 blocks below with speed 0.3 gives 0.3, not 0.5. Stationary
                // mobs get zero horizontal motion.
                Vec3 depth = WaterDepth.target(mob, mob.m_20182_());
                boolean stationary = CombatService.locksNaturalTravel(mob);
                Vec3 natural = mob.m_20184_();
                velocity = new Vec3(
                        stationary ? 0.0 : natural.f_82479_,
                        Mth.m_14008_((depth.f_82480_ - mob.m_20186_()) * 0.25, -speed, speed),
                        stationary ? 0.0 : natural.f_82481_);
            }
            Vec3 next = mob.m_20182_().m_82549_(velocity);
            // When the full step fails the water check or the rider clearance, a vertical-only
            // step is tried first, then a horizontal-only one, and otherwise the mob stays where
            // it is this tick.
            if (!WaterDepth.canTravel(mob, next) || !clearRider(mob, next)) {
                Vec3 vertical = new Vec3(0.0, velocity.f_82480_, 0.0);
                Vec3 horizontal = new Vec3(velocity.f_82479_, 0.0, velocity.f_82481_);
                if (WaterDepth.canTravel(mob, mob.m_20182_().m_82549_(vertical))
                        && clearRider(mob, mob.m_20182_().m_82549_(vertical))) {
                    velocity = vertical;
                } else if (WaterDepth.canTravel(mob, mob.m_20182_().m_82549_(horizontal))
                        && clearRider(mob, mob.m_20182_().m_82549_(horizontal))) {
                    velocity = horizontal;
                } else {
                    velocity = Vec3.f_82478_;
                }
            }
            mob.m_20256_(velocity);
            mob.m_6478_(MoverType.SELF, velocity);
            // Resetting fall distance on every direct step stops water travel from building up
            // fall damage.
            mob.m_183634_();
            mob.m_267651_(true);
            return true;
        }
        return false;
    }

    public static void finishNativeTravel(Mob mob) {
        // The pending entries are only made on the server, so the client has nothing to finish.
        if (mob.m_9236_().f_46443_) {
            return;
        }
        NativeTravel pending = NATIVE_TRAVEL.get(mob);
        // Only the outermost finish, the one that takes depth to 0, removes the entry and goes on
        // to correct.
        if (pending == null || --pending.depth > 0) {
            return;
        }
        NATIVE_TRAVEL.remove(mob);
        // These are checked again because vanilla travel may have left the water or mounted the
        // mob, and in those cases no correction is made.
        if (!WaterDepth.managed(mob)
                || mob.m_20159_()
                || !mob.m_20069_()
                || WaterDepth.get(mob) == WaterDepth.NORMAL) {
            return;
        }
        // The step limit is 65% of the movement-speed attribute (0.2 when it is missing), clamped
        // to 0.06–0.65: a speed of 0.25 gives 0.1625, and a missing attribute gives 0.13.
        double speed = Mth.m_14008_(
                (mob.m_21051_(Attributes.f_22279_) == null
                        ? 0.2
                        : mob.m_21133_(Attributes.f_22279_))
                        * 0.65,
                0.06,
                0.65);
        Vec3 depth = WaterDepth.target(mob, mob.m_20182_());
        // The step is measured from startY, not from the Y after travel, so any vertical drift
        // from vanilla is replaced: startY 60, target 62 and limit 0.13 give 60.13.
        double step = Mth.m_14008_((depth.f_82480_ - pending.startY) * 0.25, -speed, speed);
        Vec3 corrected = new Vec3(mob.m_20185_(), pending.startY + step, mob.m_20189_());
        if (WaterDepth.canOccupy(mob, corrected) && clearRider(mob, corrected)) {
            // Moves by the gap to the current Y, then keeps vanilla's horizontal motion with step
            // as the vertical motion.
            mob.m_6478_(
                    MoverType.SELF,
                    new Vec3(0.0, corrected.f_82480_ - mob.m_20186_(), 0.0));
            Vec3 nativeVelocity = mob.m_20184_();
            mob.m_20334_(nativeVelocity.f_82479_, step, nativeVelocity.f_82481_);
            mob.m_183634_();
        }
    }

    /**
     * Always true on the client and for mobs that aren't controlled mounts; otherwise MountService
     * decides whether the rider fits at feet.
     */
    private static boolean clearRider(Mob mob, Vec3 feet) {
        return mob.m_9236_().f_46443_
                || !MountService.isControlledMount(mob)
                || MountService.clearTravel(mob, feet);
    }
}
