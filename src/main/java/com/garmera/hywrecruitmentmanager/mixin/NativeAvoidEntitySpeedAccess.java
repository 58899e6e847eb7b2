/*
 * Backs the shared NativeRunSpeedAccess run-speed method with an AvoidEntityGoal's sprint speed
 * modifier, so common code can read it like other goals' speeds.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.navigation.NativeRunSpeedAccess;

import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AvoidEntityGoal.class)
public interface NativeAvoidEntitySpeedAccess extends NativeRunSpeedAccess {
    @Override
    @Accessor("sprintSpeedModifier")
    double hyrm$runSpeed();
}
