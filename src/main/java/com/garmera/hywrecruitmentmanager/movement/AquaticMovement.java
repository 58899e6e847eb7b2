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

    private static final class NativeTravel {
        final double startY;
        int depth = 1;

        NativeTravel(double startY) {
            this.startY = startY;
        }
    }

    private AquaticMovement() {
    }

    public static boolean travelCommand(Mob mob) {
        return (FlyingMountControl.controlled(mob) || !mob.level().isClientSide && NavigationController.commandedTarget(mob) != null)
                && travel(mob);
    }

    public static boolean protectedPassenger(Entity passenger) {
        return passenger.getVehicle() instanceof Mob carrier
                && WaterDepth.managed(carrier)
                && MountService.playerRideable(carrier)
                && passenger.isAlive();
    }

    @SubscribeEvent
    public static void breathe(LivingBreatheEvent event) {
        if (protectedPassenger(event.getEntity())
                || event.getEntity() instanceof Mob mob
                        && (WaterDepth.managed(mob)
                                && NativeTemplateSettings.behavior(mob).maintainWaterDepth())) {
            event.setCanBreathe(true);
            event.setCanRefillAir(true);
            event.setRefillAirAmount(event.getEntity().getMaxAirSupply());
        }
    }

    @SubscribeEvent
    public static void waterDamage(LivingAttackEvent event) {
        if (protectedPassenger(event.getEntity())
                && event.getSource().is(DamageTypes.DROWN)) {
            event.setCanceled(true);
        }
    }

    /** Moves a managed unit in water directly; returns whether vanilla travel was replaced. */
    public static boolean travel(Mob mob) {
        if (!WaterDepth.managed(mob) || mob.isPassenger() || !mob.isInWater()) {
            return false;
        }
        boolean rider = FlyingMountControl.controlled(mob);
        boolean maintain = NativeTemplateSettings.behavior(mob).maintainWaterDepth()
                && WaterDepth.get(mob) != -2;
        Vec3 destination = mob.level().isClientSide ? null : NavigationController.commandedTarget(mob);
        if (rider || !mob.level().isClientSide && (destination != null || maintain)) {
            if (!rider && destination == null && !CombatService.locksNaturalTravel(mob)) {
                NativeTravel pending = NATIVE_TRAVEL.get(mob);
                if (pending == null) {
                    NATIVE_TRAVEL.put(mob, new NativeTravel(mob.getY()));
                } else {
                    pending.depth++;
                }
                return false;
            }
            double speed = NavigationController.formationTravelSpeed(mob);
            Vec3 velocity;
            if (rider) {
                Player player = (Player) mob.getControllingPassenger();
                mob.setYRot(player.getYRot());
                mob.yRotO = mob.getYRot();
                mob.yBodyRot = mob.getYRot();
                mob.yHeadRot = mob.getYRot();
                mob.setXRot(player.getXRot() * 0.5F);
                if (!mob.isControlledByLocalInstance()) {
                    return true;
                }
                double angle = Math.toRadians(player.getYRot());
                double forward = player.zza < 0.0F ? player.zza * 0.25 : player.zza;
                double strafe = player.xxa * 0.5;
                Vec3 input = new Vec3(
                        strafe * Math.cos(angle) - forward * Math.sin(angle),
                        FlyingMountControl.vertical(player, mob),
                        forward * Math.cos(angle) + strafe * Math.sin(angle));
                if (input.lengthSqr() > 1.0) {
                    input = input.normalize();
                }
                velocity = input.scale(speed);
            } else if (destination != null) {
                Vec3 delta = destination.subtract(mob.position());
                double commandSpeed = speed * NavigationController.commandedSpeed(mob);
                velocity = delta.normalize().scale(Math.min(commandSpeed, delta.length() * 0.35));
                if (delta.horizontalDistanceSqr() > 0.0025) {
                    float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
                    mob.setYRot(yaw);
                    mob.yBodyRot = yaw;
                }
            } else {
                Vec3 depth = WaterDepth.target(mob, mob.position());
                boolean stationary = CombatService.locksNaturalTravel(mob);
                Vec3 natural = mob.getDeltaMovement();
                velocity = new Vec3(
                        stationary ? 0.0 : natural.x,
                        Mth.clamp((depth.y - mob.getY()) * 0.25, -speed, speed),
                        stationary ? 0.0 : natural.z);
            }
            Vec3 next = mob.position().add(velocity);
            if (!WaterDepth.canTravel(mob, next) || !clearRider(mob, next)) {
                Vec3 vertical = new Vec3(0.0, velocity.y, 0.0);
                Vec3 horizontal = new Vec3(velocity.x, 0.0, velocity.z);
                if (WaterDepth.canTravel(mob, mob.position().add(vertical))
                        && clearRider(mob, mob.position().add(vertical))) {
                    velocity = vertical;
                } else if (WaterDepth.canTravel(mob, mob.position().add(horizontal))
                        && clearRider(mob, mob.position().add(horizontal))) {
                    velocity = horizontal;
                } else {
                    velocity = Vec3.ZERO;
                }
            }
            mob.setDeltaMovement(velocity);
            mob.move(MoverType.SELF, velocity);
            mob.resetFallDistance();
            mob.calculateEntityAnimation(true);
            return true;
        }
        return false;
    }

    public static void finishNativeTravel(Mob mob) {
        if (mob.level().isClientSide) {
            return;
        }
        NativeTravel pending = NATIVE_TRAVEL.get(mob);
        if (pending == null || --pending.depth > 0) {
            return;
        }
        NATIVE_TRAVEL.remove(mob);
        if (!WaterDepth.managed(mob)
                || mob.isPassenger()
                || !mob.isInWater()
                || WaterDepth.get(mob) == -2) {
            return;
        }
        double speed = Mth.clamp(
                (mob.getAttribute(Attributes.MOVEMENT_SPEED) == null
                        ? 0.2
                        : mob.getAttributeValue(Attributes.MOVEMENT_SPEED))
                        * 0.65,
                0.06,
                0.65);
        Vec3 depth = WaterDepth.target(mob, mob.position());
        double step = Mth.clamp((depth.y - pending.startY) * 0.25, -speed, speed);
        Vec3 corrected = new Vec3(mob.getX(), pending.startY + step, mob.getZ());
        if (WaterDepth.canOccupy(mob, corrected) && clearRider(mob, corrected)) {
            mob.move(
                    MoverType.SELF,
                    new Vec3(0.0, corrected.y - mob.getY(), 0.0));
            Vec3 nativeVelocity = mob.getDeltaMovement();
            mob.setDeltaMovement(nativeVelocity.x, step, nativeVelocity.z);
            mob.resetFallDistance();
        }
    }

    private static boolean clearRider(Mob mob, Vec3 feet) {
        return mob.level().isClientSide
                || !MountService.isControlledMount(mob)
                || MountService.clearTravel(mob, feet);
    }
}
