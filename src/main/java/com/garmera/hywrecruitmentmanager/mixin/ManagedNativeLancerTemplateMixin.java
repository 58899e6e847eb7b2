/*
 * Skips MountedLancerRiderEntity.restoreLoadoutIfCorrupted whenever
 * NativeTemplateSettings.equipment reports true for the entity. In that case the native routine
 * never rewrites the lancer's loadout; otherwise it runs unchanged.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;

@Mixin(value = MountedLancerRiderEntity.class, remap = false)
public abstract class ManagedNativeLancerTemplateMixin {
    @Inject(method = "restoreLoadoutIfCorrupted", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$loadout(CallbackInfo callback) {
        // Checks equipment rather than managed, so the decision follows that setting alone.
        if (NativeTemplateSettings.equipment((Mob) (Object) this)) {
            callback.cancel();
        }
    }
}
