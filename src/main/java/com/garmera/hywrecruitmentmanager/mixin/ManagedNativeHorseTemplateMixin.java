/*
 * Stops the four native mounted rider classes from running spawnHorse when
 * NativeTemplateSettings.managed accepts the entity, so managed riders get no horse from that
 * routine. The cancel happens at the method's head, before any of its body runs, while unmanaged
 * riders still spawn their horse as before.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ydmsama.hundred_years_war.main.entity.entities.mounted.DualFormMountedArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import ydmsama.hundred_years_war.main.entity.entities.mounted.MountedMatchlockManEntity;

@Mixin(value = {
        MountedLancerRiderEntity.class,
        MountedArcherRiderEntity.class,
        MountedMatchlockManEntity.class,
        DualFormMountedArcherEntity.class
}, remap = false)
public abstract class ManagedNativeHorseTemplateMixin {
    // remap = false on both the mixin and the injector keeps the name spawnHorse exactly as
    // written for all four target classes.
    @Inject(method = "spawnHorse", at = @At("HEAD"), cancellable = true,
            remap = false)
    private void hyrm$mount(CallbackInfo callback) {
        if (NativeTemplateSettings.managed((Mob) (Object) this)) {
            callback.cancel();
        }
    }
}
