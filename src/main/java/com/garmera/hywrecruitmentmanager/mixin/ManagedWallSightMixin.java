/*
 * Forces hasLineOfSight to true for managed mobs whose behavior allows seeing through walls. Three
 * further checks must pass: the target shares the mob's level, the distance value is below
 * 16384.0, and the level check on the target's position succeeds. In any other case the original
 * check decides.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.unit.UnitBehaviorRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Managed units allowed to see through walls see any loaded target in their level within 128 blocks.
@Mixin(LivingEntity.class)
public abstract class ManagedWallSightMixin {
    @Inject(method = "hasLineOfSight", at = @At("HEAD"), cancellable = true)
    private void hyrm$wallSight(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // The distance comparison is strict, so a value of exactly 16384.0 falls back to the
        // original check. This hook only ever forces true; it never forces false.
        if ((Object) this instanceof Mob mob && UnitBehaviorRules.managed(mob)
            && NativeTemplateSettings.behavior(mob).seeThroughWalls()
            && target.m_9236_() == mob.m_9236_() && mob.m_20280_(target) < 16384.0
            && mob.m_9236_().m_46805_(target.m_20183_())) cir.setReturnValue(true);
    }
}
