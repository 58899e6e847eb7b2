/*
 * Lets ManagedShields steer shield behaviour for mobs inside LivingEntity's damage handling. Each
 * living entity gets a synced integer shield mode that defaults to 0, read and written through the
 * ManagedShieldModeData interface. Hooks on the block check, attribute lookup, hurt sound, entity
 * events, shield wear and completed blocks each ask ManagedShields whether to override or cancel
 * the native behaviour, and they act only when the entity is a Mob.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.compat.ManagedShieldModeData;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedShields;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.UseShield;

@Mixin(value = LivingEntity.class, priority = 900)
public abstract class ManagedShieldDamageMixin implements ManagedShieldModeData {
    /**
     * The slot is registered against LivingEntity, so every living entity carries it, and as
     * synced entity data its value also reaches clients.
     */
    @Unique private static final EntityDataAccessor<Integer> hyrm$shieldMode =
            SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135028_);

    /**
     * The entry is defined at the tail of defineSynchedData, after the entity's own entries, so
     * the getter and setter below find the key defined.
     */
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void hyrm$defineShieldMode(CallbackInfo ci) {
        ((LivingEntity) (Object) this).m_20088_().m_135372_(hyrm$shieldMode, 0);
    }

    @Override public int hyrm$getShieldMode() {
        return ((LivingEntity) (Object) this).m_20088_().m_135370_(hyrm$shieldMode);
    }

    @Override public void hyrm$setShieldMode(int value) {
        ((LivingEntity) (Object) this).m_20088_().m_135381_(hyrm$shieldMode, value);
    }

    @Inject(method = "isDamageSourceBlocked", at = @At("HEAD"), cancellable = true)
    private void hyrm$genericNativeShieldDirection(DamageSource source,
                                                   CallbackInfoReturnable<Boolean> ci) {
        // While ManagedShields reports the shield as raised, the native block check returns false,
        // so the native shield does not block the hit itself.
        if ((Object) this instanceof Mob mob && ManagedShields.raised(mob)) ci.setReturnValue(false);
    }

    @Inject(method = "getAttributeValue(Lnet/minecraft/world/entity/ai/attributes/Attribute;)D",
            at = @At("RETURN"), cancellable = true)
    private void hyrm$shieldKnockbackResistance(Attribute attribute, CallbackInfoReturnable<Double> ci) {
        // When the attribute matches and ManagedShields asks for full resistance, the computed
        // value is replaced with 1.0 after the native calculation.
        if (attribute == Attributes.f_22278_ && (Object) this instanceof Mob mob
                && ManagedShields.fullKnockbackResistance(mob)) ci.setReturnValue(1.0D);
    }

    @Inject(method = "playHurtSound", at = @At("HEAD"), cancellable = true)
    private void hyrm$successfulDefenseUsesShieldSound(net.minecraft.world.damagesource.DamageSource source,
                                                       CallbackInfo ci) {
        // Mobs that are BaseCombatEntity instances are left out of this suppression and keep their
        // hurt sound.
        if ((Object) this instanceof Mob mob && !(mob instanceof BaseCombatEntity)
                && ManagedShields.suppressHurtSound(mob)) ci.cancel();
    }

    @Inject(method = "handleEntityEvent", at = @At("HEAD"), cancellable = true)
    private void hyrm$avoidDuplicateBlockSound(byte event, CallbackInfo ci) {
        // Event byte 29 is dropped for any managed mob, except one that is both a BaseCombatEntity
        // and a UseShield.
        if (event == 29 && (Object) this instanceof Mob mob && (ManagedShields.managed(mob)
                && (!(mob instanceof BaseCombatEntity)
                || !(mob instanceof UseShield)))) ci.cancel();
    }

    @Inject(method = "hurtCurrentlyUsedShield", at = @At("HEAD"), cancellable = true)
    private void hyrm$shieldWear(float damage, CallbackInfo ci) {
        // A true result from ManagedShields.wear skips the native shield damage entirely.
        if ((Object) this instanceof Mob mob && ManagedShields.wear(mob, damage)) ci.cancel();
    }

    @Inject(method = "blockUsingShield", at = @At("TAIL"))
    private void hyrm$axeDisable(LivingEntity attacker, CallbackInfo ci) {
        // Runs after the native block completes and passes the attacker to ManagedShields.
        if ((Object) this instanceof Mob mob) ManagedShields.blockedBy(mob, attacker);
    }
}
