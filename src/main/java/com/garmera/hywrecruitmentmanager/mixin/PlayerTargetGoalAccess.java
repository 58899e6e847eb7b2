/*
 * Generated getters for a NearestAttackableTargetGoal's private targetType and targetConditions,
 * so outside code can see which entity class a goal looks for and which targeting checks it
 * applies.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NearestAttackableTargetGoal.class)
public interface PlayerTargetGoalAccess {
    @Accessor("targetType")
    Class<? extends LivingEntity> hyrm$targetType();

    @Accessor("targetConditions")
    TargetingConditions hyrm$targetConditions();
}
