/*
 * Adjusts PathNavigation for mobs handled by the navigation package. Mobs that
 * NavigationController controls skip path recomputation. For mobs that ManagedLadderNavigation
 * manages, the ground height can be raised to a floor computed by ManagedGroundNodeEvaluator. Both
 * hooks read the shadowed mob f_26494_.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedGroundNodeEvaluator;
import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedLadderNavigation;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PathNavigation.class)
public abstract class ManagedGroundSurfaceMixin {
    @Shadow @Final protected Mob f_26494_;
    @Shadow protected boolean f_26506_;

    @Inject(method = "recomputePath", at = @At("HEAD"), cancellable = true)
    private void hyrm$keepCommandRouteWhenPassageOpens(final CallbackInfo ci) {
        // Controlled units keep their current command route instead of recomputing it.
        if (NavigationController.isControlled(f_26494_)) {
            f_26506_ = false;
            ci.cancel();
        }
    }

    @Inject(method = "getGroundY", at = @At("RETURN"), cancellable = true)
    private void hyrm$followTheEvaluatedFloor(final Vec3 point, final CallbackInfoReturnable<Double> cir) {
        // Unmanaged mobs keep the vanilla ground height.
        if (!ManagedLadderNavigation.managed(f_26494_)) return;
        Path path = f_26494_.m_21573_().m_26570_();
        final double evaluated;
        // If point is within the 0.0001 m_82557_ threshold of the position path.m_77380_ gives for
        // this mob, the height comes from the movement point at index path.m_77399_. Otherwise it
        // comes from the supported floor of the block containing point.
        if (path != null && !path.m_77392_() && path.m_77380_(f_26494_).m_82557_(point) < 0.0001D) {
            evaluated = ManagedGroundNodeEvaluator.movementPoint(f_26494_, path, path.m_77399_()).f_82480_;
        } else {
            evaluated = ManagedGroundNodeEvaluator.supportedFloor(
                    f_26494_.m_9236_(), BlockPos.m_274446_(point));
        }
        // The evaluated floor can only raise the result, and by at most one above the query. For
        // example, a vanilla result of 64.0 with point.f_82480_ 64.2 accepts 65.0 (65.0 ≤ 65.2)
        // but rejects 65.5, keeping 64.0.
        if (evaluated > cir.getReturnValue() && evaluated <= point.f_82480_ + 1.0D) cir.setReturnValue(evaluated);
    }
}
