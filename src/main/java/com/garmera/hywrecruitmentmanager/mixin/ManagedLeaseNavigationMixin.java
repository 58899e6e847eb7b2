/*
 * Changes PathNavigation for mobs whose path NavigationController.followsOwnedGroundPath reports
 * as owned. followThePath advances nodes against ManagedGroundNodeEvaluator.movementPoint rather
 * than vanilla node positions. The canUpdatePath call in tick gains a floor-proximity rule.
 * getTempMobPos calls in tick, followThePath and doStuckDetection return the feet position
 * m_20182_. Paths that are not owned fall back to vanilla behaviour in every hook.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedGroundNodeEvaluator;
import com.garmera.hywrecruitmentmanager.movement.navigation.NavigationController;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PathNavigation.class)
public abstract class ManagedLeaseNavigationMixin {

    @Shadow @Final protected Mob f_26494_;
    @Shadow protected Path f_26496_;

    @Shadow protected abstract boolean m_7632_();
    @Shadow protected abstract Vec3 m_7475_();
    @Shadow protected abstract void m_6481_(Vec3 position);

    @Inject(method = "followThePath", at = @At("HEAD"), cancellable = true)
    private void hyrm$ownedWaypointUsesItsActualCenter(CallbackInfo ci) {
        // A missing or already finished path, or one this navigation does not own, leaves vanilla
        // following untouched.
        if (this.f_26496_ == null || this.f_26496_.m_77392_()
                || !NavigationController.followsOwnedGroundPath(this.f_26494_, (PathNavigation) (Object) this)) return;
        var point = ManagedGroundNodeEvaluator.movementPoint(this.f_26494_, this.f_26496_, this.f_26496_.m_77399_());
        var delta = point.m_82546_(this.f_26494_.m_20182_());
        // A point height more than 0.0001 away from a whole number, such as y = 64.5, counts as a
        // fractional floor.
        boolean fractionalFloor = Math.abs(point.f_82480_ - Math.rint(point.f_82480_)) > 0.0001;
        // Arrival radius is half of m_20205_, clamped to 0.25 to 0.75; for example 0.6 gives 0.3,
        // 0.4 gives 0.25 and 2.0 gives 0.75.
        double tolerance = Math.max(0.25D, Math.min(0.75D, this.f_26494_.m_20205_() * 0.5D));
        // m_165925_ is compared with the squared radius to avoid a square root. The vertical gap
        // must stay under 0.6, and on fractional floors the point may sit at most 0.125 above the
        // mob.
        if (delta.m_165925_() <= tolerance * tolerance
                && Math.abs(delta.f_82480_) < 0.6D && (!fractionalFloor || delta.f_82480_ <= 0.125D)) {
            this.f_26496_.m_77374_();
            // If advancing with m_77374_ leaves m_77392_ true, vanilla following is cancelled.
            if (this.f_26496_.m_77392_()) ci.cancel();
        }
        if (fractionalFloor) {
            // On fractional floors only stuck detection runs, from the feet position; vanilla path following is skipped.
            this.m_6481_(this.f_26494_.m_20182_());
            ci.cancel();
        }
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;canUpdatePath()Z"))
    private boolean hyrm$commandIsNavigationPurpose(PathNavigation self) {
        // Vanilla's true answer wins first; only owned paths get the second check.
        if (this.m_7632_()) return true;
        if (!NavigationController.followsOwnedGroundPath(this.f_26494_, self)) return false;
        double floor = ManagedGroundNodeEvaluator.supportedFloor(this.f_26494_.m_9236_(), this.f_26494_.m_20183_());
        // An owned path updates when m_20096_ is true or the mob's y is within 0.3 of a finite
        // supported floor. For example, floor 64.5 passes y 64.3 and fails y 64.9. A non-finite
        // floor counts as no floor.
        return this.f_26494_.m_20096_() || Double.isFinite(floor) && Math.abs(this.f_26494_.m_20186_() - floor) < 0.3D;
    }

    @Redirect(method = {"tick", "followThePath", "doStuckDetection"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/navigation/PathNavigation;getTempMobPos()Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 hyrm$leasedPathUsesFeet(PathNavigation self) {
        // Owned paths measure from m_20182_ instead of the overridden m_7475_, so tick, following
        // and stuck detection all use the same point.
        return NavigationController.followsOwnedGroundPath(this.f_26494_, self)
                ? this.f_26494_.m_20182_()
                : this.m_7475_();
    }
}
