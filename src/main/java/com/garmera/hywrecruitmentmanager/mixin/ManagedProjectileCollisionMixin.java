/*
 * Runs at the head of Projectile.canHitEntity, at mixin priority 900, to apply ManagedProjectiles
 * rules before the vanilla check. Targets that ManagedProjectiles marks as friendly collisions are
 * refused outright. For configured enemies that pass the three target checks, the hit is forced
 * true unless the owner exists, f_37246_ is false and the owner test against the target holds, in
 * which case vanilla decides.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedProjectiles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies managed friend and enemy rules before the vanilla projectile hit check. */
@Mixin(value = Projectile.class, priority = 900)
public abstract class ManagedProjectileCollisionMixin {
    @Shadow
    private boolean f_37246_;

    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void hyrm$alliedBodies(Entity target, CallbackInfoReturnable<Boolean> ci) {
        Projectile shot = (Projectile) (Object) this;
        if (ManagedProjectiles.ignoresFriendlyCollision(shot, target)) {
            ci.setReturnValue(false);
            return;
        }
        // A target that is not a configured enemy, or that fails any of the three state checks,
        // falls through to the vanilla logic unchanged.
        if (!ManagedProjectiles.configuredEnemy(shot, target)
                || target.m_5833_() || !target.m_6084_() || !target.m_6087_()) {
            return;
        }
        Entity owner = shot.m_19749_();
        // A missing owner or a set f_37246_ forces the hit; otherwise only a failed owner test
        // against the target forces it.
        if (owner == null || f_37246_ || !owner.m_20365_(target)) {
            ci.setReturnValue(true);
        }
    }
}
