/*
 * Retunes the native FollowEntityGoal for mobs that NativeTemplateSettings.managed accepts. Every
 * read of its four distance fields inside the goal is redirected to values from FollowDistances,
 * and safe-teleport checks gain an extra clearance test. Unmanaged mobs see the goal's own field
 * values and results unchanged. The shadowed fields are only read here, never written, so the
 * stored values stay intact.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.movement.FollowArrival;
import com.garmera.hywrecruitmentmanager.movement.FollowDistances;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.goals.FollowEntityGoal;

@Mixin(value = FollowEntityGoal.class, remap = false)
public abstract class ManagedNativeFollowDistancesMixin {
    /**
     * The goal's own mob, used both for the managed check and to derive every distance.
     */
    @Shadow
    @Final
    private BaseCombatEntity mob;

    @Shadow
    @Final
    private double followRange;

    @Shadow
    @Final
    private double triggerRange;

    @Shadow
    @Final
    private double teleportRange;

    @Shadow
    @Final
    private double maxTeleportRange;

    /**
     * Runs after the goal's own check and can only turn a true result into false, never the
     * reverse.
     */
    @Inject(method = "isSafeTeleportLocation",
            at = @At("RETURN"), cancellable = true)
    private void hyrm$fullArrivalVolume(
            BlockPos position,
            Vec3 volume,
            boolean groundCheck,
            CallbackInfoReturnable<Boolean> callback) {
        if (!callback.getReturnValue()
                || !NativeTemplateSettings.managed(mob)) {
            return;
        }
        // The arrival volume is tested against MountService.drivingMob(mob) rather than against
        // mob itself.
        if (!FollowArrival.clear(
                MountService.drivingMob(mob), volume)) {
            callback.setReturnValue(false);
        }
    }

    /**
     * The wildcard method target covers every goal method that reads followRange. A managed mob
     * gets the smaller of the native value and FollowDistances.start: followRange 6 with start 4
     * gives 4, while start 8 leaves 6.
     */
    @Redirect(method = "*", at = @At(value = "FIELD",
            target = "Lydmsama/hundred_years_war/main/entity/goals/"
                    + "FollowEntityGoal;followRange:D",
            opcode = Opcodes.GETFIELD))
    private double hyrm$stopRange(FollowEntityGoal goal) {
        return NativeTemplateSettings.managed(mob)
                ? Math.min(followRange, FollowDistances.start(mob))
                : followRange;
    }

    /**
     * A managed mob replaces triggerRange outright with FollowDistances.start, the same value that
     * caps followRange above. When the native followRange is at or above start, the two ranges
     * therefore coincide.
     */
    @Redirect(method = "*", at = @At(value = "FIELD",
            target = "Lydmsama/hundred_years_war/main/entity/goals/"
                    + "FollowEntityGoal;triggerRange:D",
            opcode = Opcodes.GETFIELD))
    private double hyrm$startRange(FollowEntityGoal goal) {
        return NativeTemplateSettings.managed(mob)
                ? FollowDistances.start(mob)
                : triggerRange;
    }

    @Redirect(method = "*", at = @At(value = "FIELD",
            target = "Lydmsama/hundred_years_war/main/entity/goals/"
                    + "FollowEntityGoal;teleportRange:D",
            opcode = Opcodes.GETFIELD))
    private double hyrm$teleportRange(FollowEntityGoal goal) {
        // With teleporting disabled, it returns positive infinity, so no finite distance can
        // exceed the teleport range.
        if (!NativeTemplateSettings.managed(mob)) {
            return teleportRange;
        }
        return FollowDistances.teleportEnabled(mob)
                ? FollowDistances.teleport(mob)
                : Double.POSITIVE_INFINITY;
    }

    @Redirect(method = "*", at = @At(value = "FIELD",
            target = "Lydmsama/hundred_years_war/main/entity/goals/"
                    + "FollowEntityGoal;maxTeleportRange:D",
            opcode = Opcodes.GETFIELD))
    private double hyrm$maximumTeleportRange(FollowEntityGoal goal) {
        // Doubles FollowDistances.teleport, so 16 becomes 32. Unlike the teleport range, this does
        // not consult teleportEnabled.
        return NativeTemplateSettings.managed(mob)
                ? FollowDistances.teleport(mob) * 2.0
                : maxTeleportRange;
    }
}
