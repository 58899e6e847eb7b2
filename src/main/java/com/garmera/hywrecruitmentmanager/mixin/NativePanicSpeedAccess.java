/*
 * Exposes a PanicGoal's speed modifier as the run speed of the shared NativeRunSpeedAccess
 * interface, so it reads like the other goals' speeds.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.navigation.NativeRunSpeedAccess;

import net.minecraft.world.entity.ai.goal.PanicGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PanicGoal.class)
public interface NativePanicSpeedAccess extends NativeRunSpeedAccess {
    @Override
    @Accessor("speedModifier")
    double hyrm$runSpeed();
}
