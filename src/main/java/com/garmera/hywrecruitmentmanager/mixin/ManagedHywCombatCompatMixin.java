/*
 * Hooks the native combat entity's decision methods so that template settings for managed units
 * can override shield use, target choice, point attacks and the Better Combat path. Most hooks run
 * at method head and replace the native result only when their condition holds; otherwise the
 * native method runs unchanged. The two shield-readiness hooks run at return and can only turn the
 * answer into true. Several hooks read ManagedShields.raised, which keeps shield posture, speed
 * handling and keep-raised behaviour in step. The server-side tick hook cancels an in-progress
 * Better Combat swing under the same condition that makes usingBetterCombat report false.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedDiplomacy;
import com.garmera.hywrecruitmentmanager.combat.compat.ManagedShields;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.mounts.MountService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.entity.action.Action;
import ydmsama.hundred_years_war.main.entity.action.PositionAttackAction;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.UseShield;
import ydmsama.hundred_years_war.main.entity.utils.BetterCombatState;
import ydmsama.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import ydmsama.hundred_years_war.main.entity.utils.ShieldUseMode;
import ydmsama.hundred_years_war.main.utils.BetterCombatIntegration;

/**
 * Adjusts native combat for managed units: shield use, target relations,
 * point attacks and the Better Combat preference.
 */
@Mixin(value = BaseCombatEntity.class, remap = false)
public abstract class ManagedHywCombatCompatMixin {
    /**
     * UUID of the native ranged-use speed modifier; hyrm$shieldUsesConfiguredMovementSpeed removes
     * it while a shield is raised.
     */
    @Shadow @Final private static UUID RANGED_USING_ITEM_SPEED_MODIFIER_UUID;

    @Inject(method = "isCreativeModeIgnoredTarget", at = @At("HEAD"), cancellable = true)
    private void hyrm$creativeDriverDoesNotProtectArmyCarrier(LivingEntity target,
                                                              CallbackInfoReturnable<Boolean> ci) {
        // A managed mob that players can ride is never treated as ignored because of creative
        // mode; every other target keeps the native answer.
        if (target instanceof Mob carrier
                && ManagedDiplomacy.managed(carrier)
                && MountService.playerRideable(carrier)) {
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "debugRelationTargetDecision", at = @At("HEAD"), cancellable = true)
    private void hyrm$managedArmyAnimalTarget(LivingEntity target,
                                              boolean decision,
                                              String reason,
                                              CallbackInfoReturnable<Boolean> ci) {
        // Only a native false can be overturned, and only when ManagedDiplomacy approves; a native
        // true passes through unchanged.
        if (!decision && ManagedDiplomacy.nativeArmyTargetDecision(
                (Mob) (Object) this,
                target,
                false,
                reason)) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "isValidTarget", at = @At("HEAD"), cancellable = true)
    private void hyrm$isolatedPreviewRelations(LivingEntity target,
                                               CallbackInfoReturnable<Boolean> ci) {
        // A null relation leaves native targeting in charge. A true relation always gives false,
        // and a false relation gives the target's m_6084_ result.
        Boolean relation = MagePreviewService.relation(
                (Mob) (Object) this, target);
        if (relation != null) {
            ci.setReturnValue(!relation && target.m_6084_());
        }
    }

    @Inject(method = "isUsingShieldForDefense", at = @At("RETURN"),
            cancellable = true)
    private void hyrm$equippedGenericShield(CallbackInfoReturnable<Boolean> ci) {
        // Runs after the native answer is computed; a raised managed shield forces true, and
        // otherwise the native answer stands.
        if (ManagedShields.raised((Mob) (Object) this)) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "canUseDefensiveBlock", at = @At("RETURN"),
            cancellable = true)
    private void hyrm$equippedShieldReady(CallbackInfoReturnable<Boolean> ci) {
        // Same rule as the defence check above, so a raised shield both counts as defending and as
        // ready to block.
        if (ManagedShields.raised((Mob) (Object) this)) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "setAttributeBaseValue", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$shieldPenaltyDoesNotRewriteNativeBase(Attribute attribute,
                                                            double value,
                                                            CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        // Applies only to the speed attribute. It also requires a native UseShield unit that fails
        // m_20159_, is not cavalry-toggleable, has its shield raised, and has no template value
        // for the attribute.
        if (attribute == Attributes.f_22279_
                && mob instanceof UseShield && !mob.m_20159_()
                && !(mob instanceof CavalryMountToggleable)
                && ManagedShields.raised(mob)
                && NativeTemplateSettings.attribute(mob, attribute) == null) {
            AttributeInstance speed = mob.m_21051_(attribute);
            // Only lowering writes are blocked. With a base of 0.3, a write of 0.2 is cancelled,
            // while 0.3 or 0.35 still go through.
            if (speed != null && value < speed.m_22115_()) {
                // Skip lowering the base movement speed while the shield is raised.
                ci.cancel();
            }
        }
    }

    @Inject(method = "manageRangedUsingItemSpeedModifier", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$shieldUsesConfiguredMovementSpeed(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        // While the shield is raised, the native ranged-use modifier is removed and the native
        // handler is skipped, so the modifier is not reapplied.
        if (ManagedShields.raised(mob)) {
            AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
            if (speed != null) {
                speed.m_22120_(RANGED_USING_ITEM_SPEED_MODIFIER_UUID);
            }
            ci.cancel();
        }
    }

    @Inject(method = "shouldKeepShieldRaisedWhenTargetIsLost", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$keepGenericShieldOn(CallbackInfoReturnable<Boolean> ci) {
        Mob mob = (Mob) (Object) this;
        // Only units that are not native UseShield units, with the shield raised and mode ENABLED,
        // keep it up. Native shield users keep their own answer.
        if (!(mob instanceof UseShield)
                && ManagedShields.raised(mob)
                && ManagedShields.mode(mob) == ShieldUseMode.ENABLED) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "getActions", at = @At("RETURN"), cancellable = true)
    private void hyrm$pointActionSetting(CallbackInfoReturnable<List<Action>> ci) {
        Mob mob = (Mob) (Object) this;
        // m_21093_ tests the held items. A managed bow holder with Arrow Volley off loses every
        // PositionAttackAction, and the filtering is done on a copy so the native list object is
        // not modified.
        if (NativeTemplateSettings.managed(mob)
                && mob.m_21093_(stack -> stack.m_41720_() instanceof BowItem)
                && !NativeTemplateSettings.behavior(mob).extensions().arrowVolley()) {
            ArrayList<Action> actions = new ArrayList<>(ci.getReturnValue());
            actions.removeIf(PositionAttackAction.class::isInstance);
            ci.setReturnValue(actions);
        }
    }

    @Inject(method = "usingBetterCombat", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$betterCombatSetting(CallbackInfoReturnable<Boolean> ci) {
        Mob mob = (Mob) (Object) this;
        // Managed units with an AI override, or with the Better Combat extension off, report
        // false; unmanaged units use the native answer.
        if (NativeTemplateSettings.managed(mob)
                && (NativeTemplateSettings.aiOverride(mob)
                || !NativeTemplateSettings.behavior(mob).extensions()
                .betterCombat())) {
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "tick", at = @At("HEAD"), remap = true)
    private void hyrm$cancelPreviousCombatAuthority(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        // Does nothing when the level's f_46443_ flag is set, as the passenger hooks also do.
        if (mob.m_9236_().f_46443_) return;
        // Mirrors the condition in hyrm$betterCombatSetting, and also requires the Better Combat
        // mod to be loaded before calling into it.
        if (!NativeTemplateSettings.managed(mob)
                || !(NativeTemplateSettings.aiOverride(mob)
                || !NativeTemplateSettings.behavior(mob).extensions()
                .betterCombat())
                || !BetterCombatIntegration.isModLoaded()) {
            return;
        }
        BaseCombatEntity unit = (BaseCombatEntity) (Object) this;
        BetterCombatState state = unit.getBetterCombatState();
        // Either counter above zero marks an attack still under way. It is cancelled so it does
        // not finish while usingBetterCombat reports false.
        if (state.upswingTicks > 0 || state.upswingDelayTicks > 0) {
            BetterCombatIntegration.cancelCurrentAttack(unit);
        }
    }

    @Inject(method = "shouldUseShield", at = @At("HEAD"),
            cancellable = true)
    private void hyrm$shieldSetting(CallbackInfoReturnable<Boolean> ci) {
        Mob mob = (Mob) (Object) this;
        // Managed units with the shield extension off never use a shield; in every other case the
        // native method decides.
        if (NativeTemplateSettings.managed(mob)
                && !NativeTemplateSettings.behavior(mob).extensions()
                .useShield()) {
            ci.setReturnValue(false);
        }
    }
}
