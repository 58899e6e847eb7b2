/*
 * Widens TrapdoorPathingHelper.isHandOpenableTrapdoor so states accepted by
 * ManagedIronPassages.usableTrapdoor count as openable by hand. A true answer short-circuits the
 * helper with true. A false one leaves the helper's own logic to decide, so this hook never turns
 * a yes into a no.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.movement.navigation.ManagedIronPassages;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.navigation.TrapdoorPathingHelper;

@Mixin(value = TrapdoorPathingHelper.class, remap = false)
public abstract class ManagedIronTrapdoorPathMixin {

    @Inject(method = "isHandOpenableTrapdoor", at = @At("HEAD"), cancellable = true)
    private static void hyrm$enabledIronHatches(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        if (ManagedIronPassages.usableTrapdoor(state)) cir.setReturnValue(true);
    }
}
