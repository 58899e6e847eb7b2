package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.NativeRangedGoalRange;

import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the crossbow goal's squared attack radius. */
@Mixin(RangedCrossbowAttackGoal.class)
public abstract class ManagedCrossbowGoalRangeMixin implements NativeRangedGoalRange {
    @Shadow @Final private float f_25808_;

    @Override
    public float hyrm$originalRangeSqr() {
        return f_25808_;
    }
}
