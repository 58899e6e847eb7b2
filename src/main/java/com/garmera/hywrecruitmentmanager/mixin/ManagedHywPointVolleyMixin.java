/*
 * Lets the template's Arrow Volley extension decide whether managed archers may attack points at
 * all. hyrm$pointDisabled is the shared test. When it holds, the attack mode is forced to FLAT,
 * lob attacks are refused, any point target is cleared instead of stored, and firing at a position
 * is refused. When a managed archer has volleys on, firing at a position is allowed only within
 * ArrowVolley.range. Unmanaged archers keep native behaviour in every hook.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ArrowVolley;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.entities.ArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import ydmsama.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;

/**
 * Managed archers with Arrow Volley turned off shoot flat and clear any point
 * target; with it on, point attacks are limited to the volley range.
 */
@Mixin(value = {ArcherEntity.class, DualFormArcherEntity.class}, remap = false)
public abstract class ManagedHywPointVolleyMixin {
    // True only for managed archers whose template turns Arrow Volley off; unmanaged archers
    // always get false.
    private boolean hyrm$pointDisabled() {
        Mob mob = (Mob) (Object) this;
        return NativeTemplateSettings.managed(mob)
                && !NativeTemplateSettings.behavior(mob).extensions()
                .arrowVolley();
    }

    @Inject(method = "getEffectiveAttackMode", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$directWhenVolleyDisabled(RangedAttackMode requested,
                                               CallbackInfoReturnable<RangedAttackMode> ci) {
        if (hyrm$pointDisabled()) {
            ci.setReturnValue(RangedAttackMode.FLAT);
        }
    }

    @Inject(method = "canLobAttackTarget", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$noHiddenHighTargetWhenDisabled(LivingEntity target,
                                                     CallbackInfoReturnable<Boolean> ci) {
        if (hyrm$pointDisabled()) ci.setReturnValue(false);
    }

    @Inject(method = "setPositionTarget", at = @At("HEAD"), cancellable = true)
    private void hyrm$pointSetting(Vec3 target, CallbackInfo ci) {
        // A null target passes through, so the call below re-enters this hook with null and
        // reaches the native setter, clearing the target. Cancelling the outer call keeps the
        // non-null target from being stored.
        if (target != null && hyrm$pointDisabled()) {
            ((PositionAttackable) this).setPositionTarget(null);
            ci.cancel();
        }
    }

    @Inject(method = "canFireAtPosition", at = @At("HEAD"), cancellable = true)
    private void hyrm$activePointSetting(Vec3 target, CallbackInfoReturnable<Boolean> ci) {
        if (hyrm$pointDisabled()) {
            ((PositionAttackable) this).setPositionTarget(null);
            ci.setReturnValue(false);
            return;
        }
        // A null target, or an unmanaged archer, keeps the native check.
        if (target == null
                || !NativeTemplateSettings.managed((Mob) (Object) this)) {
            return;
        }
        Mob mob = (Mob) (Object) this;
        double range = ArrowVolley.range(mob);
        // The m_82557_ distance is compared with range squared. With a range of 40 the limit is
        // 1600, so a target 30 away (900) may be fired at and one 45 away (2025) may not.
        ci.setReturnValue(mob.m_20182_().m_82557_(target) <= range * range);
    }
}
