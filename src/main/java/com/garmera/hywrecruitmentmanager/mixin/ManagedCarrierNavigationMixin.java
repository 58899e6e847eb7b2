/*
 * Guards PathNavigation for mobs whose travel belongs to command or ranged-combat logic. Path
 * creation, recomputePath and stop are short-circuited when NavigationController or
 * RangedCombatMovement claim the mob. moveTo with a ready path is refused under a wider set of
 * checks that also covers the combat travel lock and ranged positioning holds. The coordinate and
 * entity moveTo overloads are never cancelled here; they only report the requested speed to
 * NativeCommandMotion and then run normally.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedCombatMovement;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedPositioning;
import com.garmera.hywrecruitmentmanager.movement.navigation.NativeCommandMotion;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps command-owned carrier paths from being replaced or stopped by native navigation. */
@Mixin(PathNavigation.class)
public abstract class ManagedCarrierNavigationMixin {
    @Shadow @Final protected Mob f_26494_;

    /**
     * Instead of searching, this hook hands back the navigator's own m_26570_ result, so a caller
     * asking for a new path receives whatever path is already held.
     */
    @Inject(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;",
            at = @At("HEAD"), cancellable = true)
    private void hyrm$keepCarrierPathCache(Set<BlockPos> targets, int padding, boolean above,
            int accuracy, float range, CallbackInfoReturnable<Path> ci) {
        if (NavigationController.rejectAutonomousCarrierStop(f_26494_)
                || RangedCombatMovement.blocksNavigation(f_26494_)) ci.setReturnValue(((PathNavigation)(Object)this).m_26570_());
    }

    /**
     * Cancelling leaves the current path untouched. This hook tests retreating, whereas the other
     * hooks in this class use blocksNavigation for the ranged case.
     */
    @Inject(method = "recomputePath", at = @At("HEAD"), cancellable = true)
    private void hyrm$commandOwnsCarrierRepath(CallbackInfo ci) {
        if (NavigationController.rejectAutonomousCarrierStop(f_26494_)
                || RangedCombatMovement.retreating(f_26494_)) ci.cancel();
    }

    /**
     * Returning false tells the caller the path was not accepted. This is the only hook here that
     * consults CombatService and RangedPositioning, and the only one that inspects the offered
     * path itself.
     */
    @Inject(method = "moveTo(Lnet/minecraft/world/level/pathfinder/Path;D)Z",
            at = @At("HEAD"), cancellable = true)
    private void hyrm$commandedCarrierOnly(Path path, double speed,
            CallbackInfoReturnable<Boolean> ci) {
        if (CombatService.locksNaturalTravel(f_26494_) || RangedPositioning.holds(f_26494_)
                || NavigationController.rejectAutonomousCarrierPath(f_26494_, path)
                || RangedCombatMovement.blocksNavigation(f_26494_)) ci.setReturnValue(false);
    }

    // The speed a mob's own goals pass samples its native chase speed.
    @Inject(method = "moveTo(DDDD)Z", at = @At("HEAD"))
    private void hyrm$nativePositionSpeed(double x, double y, double z, double speed,
            CallbackInfoReturnable<Boolean> ci) {
        // Runs at HEAD without cancelling, so the speed is recorded before the move and even if
        // the move then fails.
        NativeCommandMotion.observe(f_26494_, speed);
    }

    /**
     * Same sampling as the coordinate overload, for moves aimed at an entity.
     */
    @Inject(method = "moveTo(Lnet/minecraft/world/entity/Entity;D)Z", at = @At("HEAD"))
    private void hyrm$nativeEntitySpeed(Entity entity, double speed, CallbackInfoReturnable<Boolean> ci) {
        NativeCommandMotion.observe(f_26494_, speed);
    }

    /**
     * Uses the same condition as the createPath hook, so a command-owned carrier path, or a
     * navigation-blocked mob's path, survives calls to stop.
     */
    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void hyrm$keepCarrierCommandPath(CallbackInfo ci) {
        if (NavigationController.rejectAutonomousCarrierStop(f_26494_)
                || RangedCombatMovement.blocksNavigation(f_26494_)) ci.cancel();
    }
}
