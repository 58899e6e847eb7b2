package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.NativeRangedGoalRange;

import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the bow goal's squared attack radius. */
@Mixin(RangedBowAttackGoal.class)
public abstract class ManagedBowGoalRangeMixin implements NativeRangedGoalRange {
    @Shadow @Final private float f_25785_;

    @Override
    public float hyrm$originalRangeSqr() {
        return f_25785_;
    }
}
