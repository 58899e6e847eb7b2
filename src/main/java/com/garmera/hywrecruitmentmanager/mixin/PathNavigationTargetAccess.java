/*
 * Generated Mixin setter that writes PathNavigation's private targetPos field, so code outside the
 * class can replace a navigation's stored target block position.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PathNavigation.class)
public interface PathNavigationTargetAccess {
    @Accessor("targetPos")
    void hyrm$setTargetPos(BlockPos target);
}
