/*
 * Wraps the execute method of three Born in Chaos summon procedures in a managed spawn context
 * tied to the triggering entity. The HEAD hook enters the context and the RETURN hook exits it, so
 * summons created during execute happen inside it. @Pseudo lets the mixin apply only to the listed
 * classes that are present.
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

/** Run these Born in Chaos summon procedures inside a managed spawn context for their source entity. */
@Pseudo
@Mixin(targets = {
        "net.mcreator.borninchaosv.procedures.LordPumpkinheadPriRanieniiSushchnostiProcedure",
        "net.mcreator.borninchaosv.procedures.BonecallerSupRanProcedure",
        "net.mcreator.borninchaosv.procedures.BonecallProcedure"}, remap = false)
public abstract class ManagedBornInChaosSummonsMixin {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void hyrm$beforeSummons(LevelAccessor level, double x, double y, double z, Entity trigger,
                                           CallbackInfo callback) {
        // Uses enterCallback with no class-name argument, unlike the two phase mixins that call
        // enterPhaseCallback.
        ManagedSpawnContext.enterCallback(trigger);
    }

    // Must stay paired with the HEAD hook so each enter has a matching exitCallback.
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void hyrm$afterSummons(LevelAccessor level, double x, double y, double z, Entity trigger,
                                          CallbackInfo callback) {
        ManagedSpawnContext.exitCallback();
    }
}
