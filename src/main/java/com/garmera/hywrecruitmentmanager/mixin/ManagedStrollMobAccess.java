/*
 * Exposes the mob stored in RandomStrollGoal, so code holding only the goal can find the entity it
 * moves.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RandomStrollGoal.class)
public interface ManagedStrollMobAccess {
    @Accessor("mob")
    PathfinderMob hyrm$strollMob();
}
