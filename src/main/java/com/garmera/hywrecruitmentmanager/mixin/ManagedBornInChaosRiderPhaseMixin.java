/*
 * Wraps the Born in Chaos SerPumpkinheadGProcedure.execute in a managed spawn context. @Pseudo
 * lets the mixin apply only when that class is present. At HEAD, enterPhaseCallback receives the
 * triggering entity and a fully qualified entity class name; at RETURN, exitCallback closes the
 * context, so whatever execute spawns in between does so inside it.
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

@Pseudo @Mixin(targets = "net.mcreator.borninchaosv.procedures.SerPumpkinheadGProcedure", remap = false)
public abstract class ManagedBornInChaosRiderPhaseMixin {
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void hyrm$beforeBodies(LevelAccessor level, double x, double y, double z, Entity trigger, CallbackInfo callback) {
        ManagedSpawnContext.enterPhaseCallback(trigger,
                "net.mcreator.borninchaosv.entity.SirPumpkinheadWithoutHorseEntity");
    }
    /**
     * Pairs with the HEAD hook; enter and exit must stay balanced around each execute call.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void hyrm$afterBodies(LevelAccessor level, double x, double y, double z, Entity trigger, CallbackInfo callback) {
        ManagedSpawnContext.exitCallback();
    }
}
