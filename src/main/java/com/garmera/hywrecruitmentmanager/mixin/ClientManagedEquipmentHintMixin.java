/*
 * Reworks client equipment and scroll-recall hints for managed and selectable mobs. Entity hits
 * are mapped to a canonical Mob through EntityInteractionTargets. hyrm$suppressed turns hints and
 * shift actions off while the crosshair is on a recruitment flag or on a mob the player rides.
 * Where a hook sets no return value, the original helper method decides.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.editor.client.ManagedArmorHints;
import com.garmera.hywrecruitmentmanager.editor.runtime.EntityInteractionTargets;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.selection.client.ClientSelection;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.client.network.ClientPacketHandler;
import ydmsama.hundred_years_war.client.utils.EquipmentReplacementClientHelper;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;
import ydmsama.hundred_years_war.main.entity.utils.EquipmentInteractionHintAction;

@Mixin(value = EquipmentReplacementClientHelper.class, remap = false)
public abstract class ClientManagedEquipmentHintMixin {
    @Redirect(method = "shouldShowScrollRecallHint", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/EntityHitResult;getEntity()Lnet/minecraft/world/entity/Entity;", remap = true))
    private static Entity hyrm$canonicalRecallTarget(final EntityHitResult hit) {
        // Maps a hit entity to its canonical Mob. When there is none, the raw entity is returned,
        // so the original check sees the target it would have seen without this redirect.
        Mob mob = EntityInteractionTargets.mob(hit.m_82443_());
        return mob == null ? hit.m_82443_() : mob;
    }

    @Inject(method = "shouldShowScrollRecallHint", at = @At("HEAD"), cancellable = true)
    private static void hyrm$hideRecallWhileRiding(final Minecraft client, final CallbackInfoReturnable<Boolean> cir) {
        if (hyrm$suppressed(client)) cir.setReturnValue(false);
    }

    @Inject(method = "supportsScrollRecallHint", at = @At("HEAD"), cancellable = true)
    private static void hyrm$recall(final Entity entity, final CallbackInfoReturnable<Boolean> cir) {
        Mob mob = EntityInteractionTargets.mob(entity);
        // Flags and ridden mobs are refused first. A managed or eligible mob is then accepted, and
        // any other case falls through to the original.
        if (mob instanceof RecruitmentFlagEntity || EntityInteractionTargets.riding(Minecraft.m_91087_().f_91074_, mob)) cir.setReturnValue(false);
        else if (mob != null && (NativeTemplateSettings.managed(mob) || ClientSelection.isEligible(mob))) cir.setReturnValue(true);
    }

    @Inject(method = "tryHandleShiftUse", at = @At("HEAD"), cancellable = true)
    private static void hyrm$recallUse(final Minecraft client, final CallbackInfoReturnable<Boolean> cir) {
        if (hyrm$suppressed(client)) { cir.setReturnValue(false); return; }
        // Returns without a value, leaving the original handling, unless the client, player,
        // f_91072_ and an entity hit are all present and the player checks pass. These include
        // m_6144_, which the shift-attack hook also requires.
        if (client == null || client.f_91074_ == null || client.f_91074_.m_5833_() || !client.f_91074_.m_6144_() || client.f_91074_.m_108637_() || client.f_91072_ == null
                || !(client.f_91077_ instanceof EntityHitResult hit)) return;

        Mob mob = EntityInteractionTargets.mob(hit.m_82443_());
        // BaseCombatEntity mobs are left to the original code. Calling shouldShowScrollRecallHint
        // here goes back through this mixin's own hooks on that method.
        if (mob == null || mob instanceof BaseCombatEntity || !ClientSelection.isEligible(mob) || !EquipmentReplacementClientHelper.shouldShowScrollRecallHint(client)) return;
        // The interaction uses the raw hit entity, not the canonical mob, and then reports the use
        // as handled.
        client.f_91072_.m_105226_(client.f_91074_, hit.m_82443_(), InteractionHand.MAIN_HAND);
        client.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        cir.setReturnValue(true);
    }

    @Inject(method = "getInteractionHintAction", at = @At("HEAD"), cancellable = true)
    private static void hyrm$armorHint(final Minecraft client, final CallbackInfoReturnable<EquipmentInteractionHintAction> cir) {
        if (hyrm$suppressed(client)) { cir.setReturnValue(EquipmentInteractionHintAction.NONE); return; }
        // TOGGLE_DEFAULT takes precedence over REPLACE when both targets exist. With neither, the
        // original action stands.
        if (ManagedArmorHints.target(client) != null) cir.setReturnValue(EquipmentInteractionHintAction.TOGGLE_DEFAULT);
        else if (ManagedArmorHints.equipmentTarget(client) != null) cir.setReturnValue(EquipmentInteractionHintAction.REPLACE);
    }

    @Inject(method = "tryHandleShiftAttack", at = @At("HEAD"), cancellable = true)
    private static void hyrm$toggleArmor(final Minecraft client, final CallbackInfoReturnable<Boolean> cir) {
        if (hyrm$suppressed(client)) { cir.setReturnValue(false); return; }
        Mob target = ManagedArmorHints.target(client);
        // Falls back to the equipment target, so either kind of target sends the same replace
        // request keyed by its m_20148_.
        if (target == null) target = ManagedArmorHints.equipmentTarget(client);
        if (target != null && client.f_91074_.m_6144_()) {
            ClientPacketHandler.sendEquipmentReplaceRequest(target.m_20148_());
            cir.setReturnValue(true);
        }
    }

    private static boolean hyrm$suppressed(final Minecraft client) {
        // Missing client state or a non-entity hit means nothing is suppressed.
        if (client == null || client.f_91074_ == null || !(client.f_91077_ instanceof EntityHitResult hit)) return false;
        Mob mob = EntityInteractionTargets.mob(hit.m_82443_());
        return mob instanceof RecruitmentFlagEntity || EntityInteractionTargets.riding(client.f_91074_, mob);
    }
}
