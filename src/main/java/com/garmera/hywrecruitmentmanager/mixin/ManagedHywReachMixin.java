/*
 * Adjusts native melee range checks. For managed units with customized reach, a configured reach
 * replaces getAttackReach; otherwise the native reach is multiplied by the entity's scale. For
 * scaled attacker–target pairs, the attack-range and damage-reach tests are recomputed with
 * CombatReach.scaledDistanceSqr. Two hooks share isTargetWithinCombatFacingRange, but
 * hyrm$scaledTargetBody skips Epic Fight units, so at most one of them sets a result. When the
 * head hook on getAttackReach returns early, the return hook's customized check leaves that value
 * unscaled.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Applies configured reach and entity scale to native attack range checks. */
@Mixin(value = BaseCombatEntity.class, remap = false)
public abstract class ManagedHywReachMixin {
    @Inject(method = "isTargetWithinCombatFacingRange", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$activeAttackControllerReach(LivingEntity target,
                                                  CallbackInfoReturnable<Boolean> ci) {
        BaseCombatEntity unit = (BaseCombatEntity) (Object) this;
        // Epic Fight units answer the facing check with the plain attack-range check. The scaled
        // body hook declines Epic Fight units, so that call keeps its native result.
        if (unit.usingEpicFight()) {
            // Epic Fight units face their target by the plain attack-range check.
            ci.setReturnValue(unit.isTargetWithinAttackRange(target));
        }
    }

    @Inject(method = "getAttackReach", at = @At("HEAD"), cancellable = true)
    private void hyrm$configuredReach(CallbackInfoReturnable<Float> ci) {
        Mob mob = (Mob) (Object) this;
        // Both tests are needed; a customized but unmanaged unit falls through to the native reach
        // and stays unscaled.
        if (CombatReach.managed(mob) && CombatReach.customized(mob)) {
            ci.setReturnValue((float) CombatReach.reach(mob));
        }
    }

    @Inject(method = "getAttackReach", at = @At("RETURN"), cancellable = true)
    private void hyrm$scaledWeaponReach(CallbackInfoReturnable<Float> ci) {
        Mob mob = (Mob) (Object) this;
        // Only uncustomized reach is scaled, and a scale of exactly 1.0 leaves it alone. For
        // example, a native 3.0 at scale 1.5 becomes 4.5.
        if (!CombatReach.customized(mob) && ScaleRuntime.get(mob) != 1.0) {
            ci.setReturnValue(
                    (float) (ci.getReturnValueF() * ScaleRuntime.get(mob)));
        }
    }

    @Inject(method = {"isTargetWithinAttackRange",
            "isTargetWithinCombatFacingRange"}, at = @At("HEAD"),
            cancellable = true)
    private void hyrm$scaledTargetBody(LivingEntity target,
                                       CallbackInfoReturnable<Boolean> ci) {
        Mob mob = (Mob) (Object) this;
        BaseCombatEntity nativeUnit = (BaseCombatEntity) (Object) this;
        // Applies only to melee units using neither Better Combat nor Epic Fight, whose target
        // passes m_6084_ and fails m_213877_. getAttackReach already includes the reach hooks
        // above.
        if (CombatReach.scaledPair(mob, target) && target.m_6084_()
                && !target.m_213877_() && !(mob instanceof RangedAttackMob)
                && !nativeUnit.usingBetterCombat()
                && !nativeUnit.usingEpicFight()) {
            // m_20280_ is compared with a squared limit, which matches the squared form that
            // scaledDistanceSqr is named for.
            ci.setReturnValue(mob.m_20280_(target) <= CombatReach.scaledDistanceSqr(mob, target, nativeUnit.getAttackReach()));
        }
    }

    @Inject(method = "isWithinVanillaMeleeDamageReach", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$scaledDamageBody(LivingEntity target, double reach,
                                       CallbackInfoReturnable<Boolean> ci) {
        Mob mob = (Mob) (Object) this;
        if (CombatReach.scaledPair(mob, target)) {
            // The passed reach is widened by half before scaling; for example, a reach of 2.0 goes
            // in as 3.0. Unlike the attack-range hook, this one checks no other conditions beyond
            // the scaled pair.
            ci.setReturnValue(mob.m_20280_(target) <= CombatReach.scaledDistanceSqr(mob, target, reach * 1.5));
        }
    }

}
