/*
 * Hooks on the combat entity that let managed settings override its behavior. Targeting is
 * suppressed while DigService asks for it. Attack cooldown, windup and animation time are rescaled
 * through AttackSpeed. Equipment drops follow natural-loot or template settings, attribute writes
 * may be replaced by template values, and intrinsic equipment can be switched off. Each hook casts
 * this to Mob, so it assumes the entity is a Mob.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.breaking.DigService;
import com.garmera.hywrecruitmentmanager.combat.AttackSpeed;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.natural.NaturalLoot;
import com.garmera.hywrecruitmentmanager.natural.NaturalLootSettings;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Applies per-template settings (targeting, attack timing, loot, attributes and equipment)
 * to the combat entity's hooks.
 */
@Mixin(value = BaseCombatEntity.class, remap = false)
public abstract class ManagedNativeTemplateSettingsMixin {
    @Inject(method = {"isValidTarget", "isValidOrForcedAttackTarget"}, at = @At("HEAD"), cancellable = true)
    private void hyrm$noTargetsWhileDigging(LivingEntity target, CallbackInfoReturnable<Boolean> callback) {
        // One handler covers both target methods. It can only veto a target, never force one.
        if (DigService.suppressesTarget((Mob) (Object) this, target)) callback.setReturnValue(false);
    }

    /**
     * Needed only by the attack-cycle hook to get the lead time floor.
     */
    @Shadow protected abstract int getMinimumAttackLeadTime();

    @Inject(method = "getAttackCoolDownDuration", at = @At("RETURN"), cancellable = true)
    private void hyrm$attackSpeed(CallbackInfoReturnable<Integer> callback) {
        // Runs at RETURN so that AttackSpeed rescales the value the original computed, not a raw
        // constant.
        callback.setReturnValue(AttackSpeed.cooldown((Mob) (Object) this, callback.getReturnValue()));
    }

    @Inject(method = "resolveAttackDamageTickDelay", at = @At("RETURN"), cancellable = true)
    private void hyrm$attackWindup(CallbackInfoReturnable<Integer> callback) {
        // The windup is passed through the same cooldown function as the cooldown, so both follow
        // one speed setting.
        callback.setReturnValue(AttackSpeed.cooldown((Mob) (Object) this, callback.getReturnValue()));
    }

    @Inject(method = "resolveAttackAnimationTime", at = @At("RETURN"), cancellable = true)
    private void hyrm$attackCycle(CallbackInfoReturnable<Integer> callback) {
        BaseCombatEntity unit = (BaseCombatEntity) (Object) this;
        // Applies only when AttackSpeed reports an override; otherwise the original value stays.
        // The cycle is the larger of the scaled base animation time and the scaled lead, where the
        // lead is the larger of the damage delay and the minimum lead time. With base 20, delay 8
        // and minimum 10, it is max(cooldown(20), cooldown(10)).
        if (AttackSpeed.overridden((Mob) (Object) this)) callback.setReturnValue(Math.max(
                AttackSpeed.cooldown((Mob) (Object) this, unit.getBaseAttackAnimationTime()),
                AttackSpeed.cooldown((Mob) (Object) this, Math.max(unit.getAttackDamageTickDelay(),
                        getMinimumAttackLeadTime()))));
    }

    @Inject(method = "isEquipmentDropEnabled", at = @At("HEAD"), cancellable = true)
    private void hyrm$deathLoot(CallbackInfoReturnable<Boolean> callback) {
        Mob mob = (Mob) (Object) this;
        NaturalLootSettings naturalLoot = NaturalLoot.settings(mob);
        if (naturalLoot != null) {
            // Natural-loot settings take precedence. Equipment drops only when they are enabled
            // and their mode is NATIVE.
            callback.setReturnValue(naturalLoot.enabled()
                    && naturalLoot.equipmentMode() == NaturalLootSettings.EquipmentMode.NATIVE);
            // Returning here keeps the unit-tag check below from overriding the natural-loot
            // decision.
            return;
        }
        // Mobs with the unit tag in their persistent data use the template's dropLoot flag.
        // Untagged mobs keep the original answer.
        if (mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")) {
            callback.setReturnValue(NativeTemplateSettings.behavior(mob).dropLoot());
        }
    }

    @Inject(method = "setAttributeBaseValue", at = @At("HEAD"), cancellable = true)
    private void hyrm$attribute(Attribute attribute, double value, CallbackInfo callback) {
        Mob mob = (Mob) (Object) this;
        Double override = NativeTemplateSettings.attribute(mob, attribute);
        // The override replaces the passed value entirely. If no template value exists, or the
        // second check finds nothing, the original runs with the requested value.
        if (override != null && mob.m_21051_(attribute) != null) {
            mob.m_21051_(attribute).m_22100_(override);
            // Cancelling stops the original from writing the requested value over the override.
            callback.cancel();
        }
    }

    @Inject(method = "isIntrinsicEquipmentEnabledForSlot", at = @At("HEAD"), cancellable = true)
    private void hyrm$equipment(EquipmentSlot slot, CallbackInfoReturnable<Boolean> callback) {
        // The slot is not consulted, so a true result disables intrinsic equipment in every slot.
        if (NativeTemplateSettings.equipment((Mob) (Object) this)) callback.setReturnValue(false);
    }
}
