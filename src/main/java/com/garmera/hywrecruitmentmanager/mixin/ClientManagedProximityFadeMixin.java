/*
 * Overrides two static close-camera translucency checks in StealthRenderHelper for mobs that
 * NativeTemplateSettings manages, and leaves every other entity to the original code. Both hooks
 * run at the head of their method. The first sets a managed mob's target status to its template's
 * proximityFade flag. The second vetoes translucent rendering for such a mob when that flag is off
 * or Freecam is enabled.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.render.StealthRenderHelper;

/** Keeps native close-camera alpha but lets editor templates decide which units participate. */
@Mixin(value = StealthRenderHelper.class, remap = false)
public abstract class ClientManagedProximityFadeMixin {
    @Inject(method = "isCloseCameraTranslucentTarget", at = @At("HEAD"), cancellable = true)
    private static void hyrm$genericUnits(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Non-mob entities and unmanaged mobs get no return value here, so the original check
        // decides for them.
        if (entity instanceof Mob mob && NativeTemplateSettings.managed(mob))
            cir.setReturnValue(NativeTemplateSettings.behavior(mob).proximityFade());
    }

    @Inject(method = "shouldRenderCloseCameraTranslucent", at = @At("HEAD"), cancellable = true)
    private static void hyrm$respectUnitOption(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (entity instanceof Mob mob && NativeTemplateSettings.managed(mob)
                && (!NativeTemplateSettings.behavior(mob).proximityFade()
                || Freecam.isEnabled()))
            cir.setReturnValue(false);
    }
}
