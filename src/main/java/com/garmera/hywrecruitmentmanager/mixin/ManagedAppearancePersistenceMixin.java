/*
 * Hooks every entity's save and load so ManagedAppearancePersistence can keep appearance data
 * across a reload. capture runs at the start of saveWithoutId, before the entity writes its data,
 * and restore runs once load has finished.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.ManagedAppearancePersistence;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class ManagedAppearancePersistenceMixin {
    @Inject(method = "saveWithoutId", at = @At("HEAD"))
    private void hyrm$captureAppearance(
            CompoundTag data, CallbackInfoReturnable<CompoundTag> callback
    ) {
        // Neither hook reads the tag directly; both hand the entity itself to
        // ManagedAppearancePersistence.
        ManagedAppearancePersistence.capture((Entity) (Object) this);
    }

    /**
     * Injected at RETURN so the restore comes after load has applied the saved state, which would
     * otherwise overwrite it.
     */
    @Inject(method = "load", at = @At("RETURN"))
    private void hyrm$restoreAppearance(CompoundTag data, CallbackInfo callback) {
        ManagedAppearancePersistence.restore((Entity) (Object) this);
    }
}
