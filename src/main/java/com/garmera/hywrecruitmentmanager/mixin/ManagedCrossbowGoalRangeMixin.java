/*
 * Does for RangedCrossbowAttackGoal what the bow mixin does: hyrm$originalRangeSqr returns
 * f_25808_ unchanged, and each read of attackRadiusSqr in tick gets
 * CombatReach.originalCrossbowGoalRange's result instead, fed by the Monster in f_25805_.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.NativeRangedGoalRange;

import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.monster.Monster;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Exposes the crossbow goal's squared attack radius; its tick holds at the range CombatReach gives. */
@Mixin(RangedCrossbowAttackGoal.class)
public abstract class ManagedCrossbowGoalRangeMixin implements NativeRangedGoalRange {
    @Shadow @Final private Monster f_25805_;
    @Shadow @Final private float f_25808_;

    @Override
    public float hyrm$originalRangeSqr() {
        return f_25808_;
    }

    @Redirect(method = "tick", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/ai/goal/RangedCrossbowAttackGoal;attackRadiusSqr:F",
            opcode = Opcodes.GETFIELD))
    private float hyrm$heldRangeSqr(RangedCrossbowAttackGoal<?> goal) {
        // The squared field becomes a distance for CombatReach and is squared back: 64 passes 8,
        // and a returned 12 makes tick use 144. The float cast happens after squaring.
        double range = CombatReach.originalCrossbowGoalRange(f_25805_, Math.sqrt(f_25808_));
        return (float) (range * range);
    }
}
