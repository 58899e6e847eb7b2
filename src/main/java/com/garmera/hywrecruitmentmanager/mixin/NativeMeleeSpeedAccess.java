/*
 * Reads a MeleeAttackGoal's speed modifier; unlike the other goal accessors, it does not join the
 * shared run-speed interface.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MeleeAttackGoal.class)
public interface NativeMeleeSpeedAccess {
    @Accessor("speedModifier")
    double hyrm$chaseSpeed();
}
