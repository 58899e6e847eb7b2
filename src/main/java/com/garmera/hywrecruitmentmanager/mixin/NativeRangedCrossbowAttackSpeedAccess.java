/*
 * Backs the shared NativeRunSpeedAccess run-speed method with a RangedCrossbowAttackGoal's speed
 * modifier, letting common movement code read it without knowing the goal type.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.navigation.NativeRunSpeedAccess;

import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RangedCrossbowAttackGoal.class)
public interface NativeRangedCrossbowAttackSpeedAccess extends NativeRunSpeedAccess {
    @Override
    @Accessor("speedModifier")
    double hyrm$runSpeed();
}
