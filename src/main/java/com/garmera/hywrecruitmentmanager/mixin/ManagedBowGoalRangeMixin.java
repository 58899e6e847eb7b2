/*
 * Adds NativeRangedGoalRange to RangedBowAttackGoal: hyrm$originalRangeSqr returns f_25785_ as
 * stored, while each read of attackRadiusSqr inside tick is replaced with a value
 * CombatReach.originalGoalRange works out from f_25782_. The field itself is never written here,
 * so the interface keeps returning the unaltered value.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatReach;
import com.garmera.hywrecruitmentmanager.combat.NativeRangedGoalRange;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Exposes the bow goal's squared attack radius; its tick holds at the range CombatReach gives. */
@Mixin(RangedBowAttackGoal.class)
public abstract class ManagedBowGoalRangeMixin implements NativeRangedGoalRange {
    @Shadow @Final private Mob f_25782_;
    @Shadow @Final private float f_25785_;

    @Override
    public float hyrm$originalRangeSqr() {
        return f_25785_;
    }

    @Redirect(method = "tick", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/ai/goal/RangedBowAttackGoal;attackRadiusSqr:F",
            opcode = Opcodes.GETFIELD))
    private float hyrm$heldRangeSqr(RangedBowAttackGoal<?> goal) {
        // sqrt gives CombatReach a plain distance, and the result is squared back: a stored 225
        // passes 15, and a returned 20 makes tick compare against 400.
        double range = CombatReach.originalGoalRange(f_25782_, Math.sqrt(f_25785_));
        return (float) (range * range);
    }
}
