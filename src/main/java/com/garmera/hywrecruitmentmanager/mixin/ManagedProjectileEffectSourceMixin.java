/*
 * After Projectile.setOwner returns, passes the projectile and the owner argument to
 * CausalEffectSources.assign, so every owner change made through that method is mirrored, whatever
 * value was passed.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CausalEffectSources;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the projectile's owner as its effect source whenever the owner is set. */
@Mixin(Projectile.class)
public abstract class ManagedProjectileEffectSourceMixin {
    @Inject(method = "setOwner", at = @At("RETURN"))
    private void hyrm$retainEffectSource(Entity owner, CallbackInfo ci) {
        CausalEffectSources.assign((Entity) (Object) this, owner);
    }
}
