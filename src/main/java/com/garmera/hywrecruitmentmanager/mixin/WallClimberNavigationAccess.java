/*
 * Generated setter for WallClimberNavigation's private pathToPosition; passing null is allowed and
 * stores null in that field.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WallClimberNavigation.class)
public interface WallClimberNavigationAccess {
    @Accessor("pathToPosition")
    void hyrm$setPathToPosition(@Nullable BlockPos target);
}
