/*
 * Wraps the Born in Chaos SiameseskeletonsticProcedure.execute in a managed phase spawn context,
 * entered at HEAD with the triggering entity and exited at RETURN. @Pseudo lets the mixin apply
 * only when that class is present.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo @Mixin(targets = "net.mcreator.borninchaosv.procedures.SiameseskeletonsticProcedure", remap = false)
public abstract class ManagedBornInChaosSplitPhaseMixin {
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void hyrm$beforeSplit(LevelAccessor level, double x, double y, double z, Entity trigger, CallbackInfo callback) {
        // Passes an empty class name where the rider-phase mixin names an entity class; how that
        // is treated is up to enterPhaseCallback.
        ManagedSpawnContext.enterPhaseCallback(trigger, "");
    }
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void hyrm$afterSplit(LevelAccessor level, double x, double y, double z, Entity trigger, CallbackInfo callback) {
        ManagedSpawnContext.exitCallback();
    }
}
