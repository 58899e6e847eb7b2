/*
 * Intercepts the four-argument Level.setBlock at its start and asks ManagedGriefing.denySet about
 * this level, the position and the new state. A true answer ends the call with false before any of
 * its body runs.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.ManagedGriefing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Refuses block changes made while a unit whose behavior disallows mob griefing is ticking. */
@Mixin(Level.class)
public abstract class ManagedGriefingMixin {
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void hyrm$griefing(BlockPos pos, BlockState state, int flags, int recursion,
            CallbackInfoReturnable<Boolean> cir) {
        // setReturnValue needs cancellable = true, and the double cast lets the mixin pass itself
        // as the Level it is applied to.
        if (ManagedGriefing.denySet((Level) (Object) this, pos, state)) cir.setReturnValue(false);
    }
}
