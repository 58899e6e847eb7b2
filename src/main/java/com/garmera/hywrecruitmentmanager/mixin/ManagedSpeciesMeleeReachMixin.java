/*
 * Overrides the squared melee reach returned by the spider, polar bear and ravager attack goals so
 * that it follows this mod's reach settings and entity scaling. The injection runs after the
 * vanilla value is computed and replaces it in one of two ways. Units that CombatReach reports as
 * both managed and customized get CombatReach.meleeDistanceSqr outright. Scaled attacker–target
 * pairs get a reach rebuilt from unscaled sizes and then multiplied by the attacker's scale. Any
 * other pair keeps the vanilla return value.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Ravager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = {
        "net.minecraft.world.entity.monster.Spider$SpiderAttackGoal",
        "net.minecraft.world.entity.animal.PolarBear$PolarBearMeleeAttackGoal",
        "net.minecraft.world.entity.monster.Ravager$RavagerMeleeAttackGoal"
})
public abstract class ManagedSpeciesMeleeReachMixin extends MeleeAttackGoal {
    // Needed only so the class compiles against MeleeAttackGoal's constructor.
    protected ManagedSpeciesMeleeReachMixin(
            PathfinderMob mob, double speed, boolean follow
    ) {
        super(mob, speed, follow);
    }

    @Inject(
            method = "getAttackReachSqr",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hyrm$scaledSpeciesReach(
            LivingEntity target,
            CallbackInfoReturnable<Double> callback
    ) {
        // Both checks must hold; a managed unit without customized reach falls through to the
        // scaling path below.
        if (CombatReach.managed(this.f_25540_)
                && CombatReach.customized(this.f_25540_)) {
            callback.setReturnValue(CombatReach.meleeDistanceSqr(
                    this.f_25540_,
                    target
            ));
            return;
        }
        // When scaledPair is false, the value the target method already returned stands unchanged.
        if (!CombatReach.scaledPair(this.f_25540_, target)) {
            return;
        }

        double attackerScale =
                ScaleRuntime.get(this.f_25540_);
        // Species reach computed from the unscaled sizes of both entities
        double originalSquaredReach =
                4.0D + target.m_20205_() / ScaleRuntime.get(target);
        // Ravagers use a wider formula: (unscaled size − 0.1)² × 4 plus the target's unscaled
        // size. For example, an unscaled size of 1.95 gives 1.85² × 4 ≈ 13.69, plus the target's
        // size.
        if (this.f_25540_ instanceof Ravager) {
            double width =
                    this.f_25540_.m_20205_() / attackerScale
                            - 0.1D;
            originalSquaredReach =
                    width * width * 4.0D
                            + target.m_20205_() / ScaleRuntime.get(target);
        }
        // The root is taken before scaling, so the reach grows linearly with the attacker: squared
        // reach 16 gives 4 blocks, and scale 2 gives an expected reach of 8. That value is handed
        // to CombatReach.scaledDistanceSqr to produce the returned squared distance.
        double expectedReach =
                Math.sqrt(originalSquaredReach) * attackerScale;
        callback.setReturnValue(CombatReach.scaledDistanceSqr(
                this.f_25540_,
                target,
                expectedReach
        ));
    }
}
