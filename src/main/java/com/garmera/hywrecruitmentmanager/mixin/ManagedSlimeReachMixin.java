/*
 * Extends a slime's contact attack to follow managed reach rules. After push, a managed slime hits
 * the living entity it is targeting, provided its attack check passes and combat rules do not
 * suppress damage. Inside dealDamage, the distance check is redirected to return an adjusted
 * squared distance, so the native threshold ends up comparing against managed reach.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla slimes attack on contact within a fixed center range.
 * Applies managed unit reach to that check without changing collision.
 */
@Mixin(Slime.class)
public abstract class ManagedSlimeReachMixin {
    @Shadow protected abstract boolean m_7483_();
    @Shadow protected abstract void m_33637_(LivingEntity target);

    @Inject(method = "push", at = @At("TAIL"))
    private void hyrm$nativeContactHitsAuthorizedMob(Entity other, CallbackInfo callback) {
        Slime self = (Slime) (Object) this;
        // Players, iron golems, entities other than the current target, and slimes under an AI
        // override are left to vanilla handling.
        if (!(other instanceof LivingEntity target) || target instanceof Player
                || target instanceof IronGolem || !CombatReach.managed(self) || NativeTemplateSettings.aiOverride(self)
                || self.m_5448_() != target || !m_7483_()
                || CombatService.suppressDamage(self, target)) return;
        m_33637_(target);
    }

    @Redirect(method = "dealDamage",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/monster/Slime;distanceToSqr(Lnet/minecraft/world/entity/Entity;)D"))
    private double hyrm$scaledContactDistance(Slime slime, Entity target) {
        double nativeDistanceSqr = slime.m_20280_(target);
        if (!(target instanceof LivingEntity living) || !CombatReach.scaledPair(slime, living)) return nativeDistanceSqr;
        // A slime whose centre lies inside the target's bounding box counts as distance 0.
        if (living.m_20191_().m_82390_(slime.m_20182_())) return 0.0;
        double nativeReach = 0.6D * slime.m_33632_();
        double allowed = CombatReach.scaledDistanceSqr(slime, living, nativeReach * ScaleRuntime.get(slime));
        // The result falls below r squared exactly when the real squared distance is below
        // allowed; for example, with size 1, r is 0.6, and a distance of 9 against an allowed 4
        // gives 9 - 4 + 0.36 = 5.36, which is out of reach, while results below 0 are clamped to
        // 0.
        return Math.max(0.0, nativeDistanceSqr - allowed + nativeReach * nativeReach);
    }
}
