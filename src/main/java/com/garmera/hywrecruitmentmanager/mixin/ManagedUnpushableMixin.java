/*
 * Rewrites isPushable at its head in every listed class. A mob that counts as managed, and whose
 * behavior is both unpushable and scoped to all push sources, answers false. A horse that
 * MountService marks as an army carrier answers true. Anything else keeps the class's own answer.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;
import ydmsama.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;

// Managed units set unpushable for every push source stop being pushed; army carrier horses stay pushable.
@Mixin({Entity.class, LivingEntity.class, AbstractHorse.class, Parrot.class, BaseCombatEntity.class,
    HywHorseEntity.class, DesertRaiderAssassinChiefEntity.class})
public abstract class ManagedUnpushableMixin {
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private void hyrm$unitCollisionSetting(CallbackInfoReturnable<Boolean> cir) {
        // A mob counts as managed when UnitBehaviorRules says so, or when the level's f_46443_
        // flag is set and NativeTemplateSettings says so. Push scopes other than ALL leave the
        // original answer. This branch is tested first, so an army carrier horse that also meets
        // it stays unpushable.
        if ((Object) this instanceof Mob mob && (UnitBehaviorRules.managed(mob)
            || mob.m_9236_().f_46443_ && NativeTemplateSettings.managed(mob))
            && NativeTemplateSettings.behavior(mob).unpushable()
            && NativeTemplateSettings.behavior(mob).pushScope() == EntityBehavior.PushScope.ALL) cir.setReturnValue(false);
        else if ((Object) this instanceof AbstractHorse horse && MountService.isArmyCarrier(horse)) {
            cir.setReturnValue(true);
        }
    }
}
