/*
 * Stops the trapdoor-opening goal from opening trapdoors for managed mobs whose behavior settings
 * forbid it.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.goals.OpenTrapdoorGoal;

@Mixin(value = OpenTrapdoorGoal.class, remap = false)
public abstract class ManagedTrapdoorGoalMixin {
    @Shadow @Final protected Mob mob;
    @Inject(method = "setOpen", at = @At("HEAD"), cancellable = true)
    private void hyrm$trapdoorPermission(boolean open, CallbackInfo ci) {
        // Only opening is blocked: setOpen(false) always proceeds, so a trapdoor can still be
        // closed. Because of the short-circuit, unmanaged mobs never reach the behavior lookup.
        if (open && NativeTemplateSettings.managed(mob)
            && !NativeTemplateSettings.behavior(mob).openTrapdoors()) ci.cancel();
    }
}
