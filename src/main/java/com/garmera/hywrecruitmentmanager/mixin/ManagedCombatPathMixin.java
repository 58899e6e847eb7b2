/*
 * Replaces native path creation for mobs whose combat route is chosen elsewhere, and sends the
 * native search through ManagedLadderNavigation. The createPath head hook tries, in order: a
 * ranged-movement bypass, a navigation block that returns the held path, a breach path from
 * BreakThroughService, and a route from NaturalCombatRoutes. If none applies, the native method
 * runs, and its PathFinder.findPath call goes through the redirect.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.breaking.BreakThroughService;
import com.garmera.hywrecruitmentmanager.combat.ai.RangedCombatMovement;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedLadderNavigation;
import com.garmera.hywrecruitmentmanager.movement.navigation.NaturalCombatRoutes;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Supplies breach and managed combat routes in place of native path creation. */
@Mixin(PathNavigation.class)
public abstract class ManagedCombatPathMixin {
    @Shadow @Final protected Mob f_26494_;

    @Inject(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;",
            at = @At("HEAD"), cancellable = true)
    private void hyrm$combatPath(Set<BlockPos> targets, int padding, boolean above, int accuracy,
            float range, CallbackInfoReturnable<Path> ci) {
        // While writing is true, the native search runs untouched. Because this check comes first,
        // a mob that blocksNavigation would otherwise stop can still get a path created.
        if (RangedCombatMovement.writing(f_26494_)) return;
        if (RangedCombatMovement.blocksNavigation(f_26494_)) {
            // Returns the navigator's held m_26570_ path in place of a new search.
            ci.setReturnValue(((PathNavigation)(Object)this).m_26570_());
            return;
        }
        // A non-null breach path wins over the natural route. Null means no breach applies, and
        // the next source is tried.
        Path breach = BreakThroughService.naturalPath(f_26494_, targets);
        if (breach != null) {
            ci.setReturnValue(breach);
            return;
        }
        // The targets are passed to requested before current is read, and current's result is
        // returned in place of the native search.
        if (NaturalCombatRoutes.supplies(f_26494_, targets)) {
            NaturalCombatRoutes.requested(f_26494_, targets);
            ci.setReturnValue(NaturalCombatRoutes.current(f_26494_));
        }
    }

    /** Managed units' own searches use the ladder-aware evaluator inside the iron passage scope. */
    @Redirect(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/pathfinder/PathFinder;findPath("
                    + "Lnet/minecraft/world/level/PathNavigationRegion;Lnet/minecraft/world/entity/Mob;"
                    + "Ljava/util/Set;FIF)Lnet/minecraft/world/level/pathfinder/Path;"))
    private Path hyrm$ladderAwareSearch(PathFinder finder, PathNavigationRegion region, Mob mob,
            Set<BlockPos> goals, float maxRange, int accuracy, float depthMultiplier) {
        // Reached only when the head hook set no return value. ManagedLadderNavigation receives
        // the finder and every search argument unchanged, and its result becomes the path.
        return ManagedLadderNavigation.findPath(finder, region, mob, goals, maxRange, accuracy, depthMultiplier);
    }
}
