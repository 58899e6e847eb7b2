/*
 * Adapts the native SupplyManager so that units handled by this mod's supply bridge take part in
 * supply accounting. Exemption checks and no-supply clearing defer to NativeSupplyBridge. Shortage
 * effects added to or removed from mobs are routed through SupplyEffects. During tick, the native
 * cleanup of the tracked id set is narrowed to keep entries the bridge still needs, and the bridge
 * runs its own tick after the native one. Daily consumption adds the bridge's share to the native
 * figure.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.NativeSupplyBridge;
import com.garmera.hywrecruitmentmanager.combat.SupplyEffects;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.supply.SupplyManager;

@Mixin(value = SupplyManager.class,
        remap = false)
public abstract class ManagedSupplyMixin {
    /**
     * Native per-unit timing map keyed by entity UUID; its entry is removed together with the
     * effects when an exempt unit leaves the no-supply state.
     */
    @Shadow
    @Final
    private static Map<UUID, Long> noSupplyStartTime;

    @Shadow
    @Final
    private static Map<UUID, Long> lastDamageTime;

    /**
     * Picks how to remove one shortage effect. When SupplyEffects tracks that effect on the unit,
     * or NativeTemplateSettings manages the unit, SupplyEffects.clear is used; otherwise
     * clearLegacyNative is. Either way the boolean returned matches what the redirected
     * removeEffect call expects.
     */
    @Unique
    private static boolean hyrm$clearShortageEffect(
            Mob unit,
            MobEffect effect
    ) {
        if (SupplyEffects.tracks(unit, effect)
                || NativeTemplateSettings.managed(unit)) {
            return SupplyEffects.clear(unit, effect);
        }
        return SupplyEffects.clearLegacyNative(
                unit,
                effect
        );
    }

    @Inject(method = "isSupplyExempt",
            at = @At("HEAD"),
            cancellable = true)
    private static void hyrm$dependency(
            BaseCombatSupport support,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // Only mobs can be exempted here; any other support, or a mob the bridge does not exempt,
        // falls through to the native test.
        if (support.asLivingEntity() instanceof Mob unit
                && NativeSupplyBridge.exempt(unit)) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "clearNoSupplyState",
            at = @At("HEAD"),
            cancellable = true)
    private static void hyrm$preserveRecruitmentRequirement(
            BaseCombatSupport support,
            CallbackInfo callback
    ) {
        // Siege units are excluded and keep the native clearing even when the bridge exempts them.
        if (support.asLivingEntity() instanceof Mob unit
                && NativeSupplyBridge.exempt(unit)
                && !(support instanceof SiegeUnit)) {
            // For an exempt non-siege mob, the three shortage effects and both timing entries are
            // cleared here, then the native body is cancelled for this unit.
            hyrm$clearShortageEffect(
                    unit,
                    MobEffects.f_19612_
            );
            hyrm$clearShortageEffect(
                    unit,
                    MobEffects.f_19597_
            );
            hyrm$clearShortageEffect(
                    unit,
                    MobEffects.f_19613_
            );
            noSupplyStartTime.remove(unit.m_20148_());
            lastDamageTime.remove(unit.m_20148_());
            callback.cancel();
        }
    }

    @Redirect(method = "applyNoSupplyEffects",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;"
                            + "addEffect(Lnet/minecraft/world/effect/"
                            + "MobEffectInstance;)Z",
                    remap = true))
    private static boolean hyrm$shortageEffects(
            LivingEntity entity,
            MobEffectInstance effect
    ) {
        // Mobs receive the effect through SupplyEffects.add; any other entity gets the plain
        // m_7292_ call with the same instance.
        if (entity instanceof Mob unit) {
            return SupplyEffects.add(unit, effect);
        }
        return entity.m_7292_(effect);
    }

    @Redirect(method = {"tick", "clearNoSupplyState"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;"
                            + "removeEffect(Lnet/minecraft/world/effect/"
                            + "MobEffect;)Z",
                    remap = true))
    private static boolean hyrm$restoreExternalEffects(
            LivingEntity entity,
            MobEffect effect
    ) {
        // This covers the removal calls in both tick and clearNoSupplyState, so a mob's effects
        // are always removed through hyrm$clearShortageEffect; non-mobs fall back to m_21195_.
        if (entity instanceof Mob unit) {
            return hyrm$clearShortageEffect(
                    unit,
                    effect
            );
        }
        return entity.m_21195_(effect);
    }

    @Redirect(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/Set;removeIf(Ljava/util/function/Predicate;)Z"))
    private static boolean hyrm$retainGenericSoldiers(
            Set<UUID> entries,
            Predicate<? super UUID> nativeCleanup
    ) {
        // Applies to every Set.removeIf call in tick. An id is removed only when the native
        // predicate would remove it and the bridge does not ask to keep it, so an entry the native
        // cleanup would drop stays if keepsNativeSupplyEntry returns true for it.
        return entries.removeIf(
                id -> nativeCleanup.test(id)
                        && !NativeSupplyBridge.keepsNativeSupplyEntry(
                        id
                )
        );
    }

    @Inject(method = "tick",
            at = @At("RETURN"))
    private static void hyrm$genericSupply(
            ServerLevel level,
            CallbackInfo callback
    ) {
        // Runs once the native tick has returned, after its updates and the narrowed cleanup
        // above.
        NativeSupplyBridge.tick(level);
    }

    @Inject(method = "getDailyConsumption",
            at = @At("RETURN"),
            cancellable = true)
    private static void hyrm$genericDailyConsumption(
            UUID supplySource,
            CallbackInfoReturnable<Double> callback
    ) {
        // The bridge's consumption is added to the native value; for example, native 3.0 plus 1.5
        // from the bridge returns 4.5.
        callback.setReturnValue(
                callback.getReturnValue()
                        + NativeSupplyBridge
                        .dailyConsumption(supplySource)
        );
    }
}
