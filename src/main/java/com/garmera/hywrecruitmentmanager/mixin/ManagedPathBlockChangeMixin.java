/*
 * Tells HywGroundRoutes about a block state change in a server level, before the original handler
 * runs, so cached ground routes can account for it.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.navigation.HywGroundRoutes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Notifies the ground route cache when a block state changes. */
@Mixin(ServerLevel.class)
public abstract class ManagedPathBlockChangeMixin {
    @Inject(method = "onBlockStateChange", at = @At("HEAD"))
    private void hyrm$invalidate(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        // This is a reference comparison: setting a block to the identical state object sends no
        // notification.
        if (oldState != newState) HywGroundRoutes.blockChanged((ServerLevel) (Object) this, pos);
    }
}
