/*
 * Injects at the head of several static relation checks in ServerRelationHelper and, when a
 * condition holds, sets the boolean result, which skips the original check. A non-null
 * MagePreviewService.relation answer applies to every check it covers. The natural-army,
 * blacklist-bypass and explicit-attack hooks only ever force false. Several hooks target the same
 * methods, so more than one may run at the head of isTargetBlacklistProtectedPair; once one sets a
 * result, that result is returned.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.CombatRules;
import com.garmera.hywrecruitmentmanager.combat.CombatService;
import com.garmera.hywrecruitmentmanager.combat.HywTargetBlacklist;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Lets mage previews, natural armies, the custom blacklist policy and explicit
 * attack orders override HYW's relation checks.
 */
@Mixin(value = ServerRelationHelper.class, remap = false)
public abstract class ManagedExplicitAttackRelationsMixin {
    /**
     * The preview answer is used as is for all four checks, so a pair the preview calls friendly
     * counts as protected, collision-ignored and damage-cancelled.
     */
    @Inject(method = {"isRelationProtected", "shouldIgnoreFriendlyCollision",
            "shouldCancelFriendlyDamage", "isTargetBlacklistProtectedPair"},
            at = @At("HEAD"), cancellable = true)
    private static void hyrm$previewFriendly(Entity first, Entity second,
            CallbackInfoReturnable<Boolean> info) {
        // A null answer means no preview applies, and the original check runs unchanged.
        Boolean friendly = MagePreviewService.relation(first, second);
        if (friendly != null) info.setReturnValue(friendly);
    }

    @Inject(method = {"shouldCancelFriendlyDamage", "shouldIgnoreFriendlyCollision"},
            at = @At("HEAD"), cancellable = true)
    private static void hyrm$naturalPlayerDamage(Entity first, Entity second,
            CallbackInfoReturnable<Boolean> info) {
        // Forcing false for both checks means the damage goes through and the collision is no
        // longer ignored for that pair.
        if (NaturalArmy.allowsFriendlyPlayerAttack(first, second)) info.setReturnValue(false);
    }

    @Inject(method = "isEnemyRelation", at = @At("HEAD"), cancellable = true)
    private static void hyrm$previewEnemy(Entity first, Entity second,
            CallbackInfoReturnable<Boolean> info) {
        Boolean friendly = MagePreviewService.relation(first, second);
        // isEnemyRelation asks the opposite question, so the preview's answer is inverted: a
        // friendly preview pair is not an enemy, and an unfriendly one is.
        if (friendly != null) info.setReturnValue(!friendly);
    }

    @Inject(method = "isTargetBlacklistProtectedPair", at = @At("HEAD"), cancellable = true)
    private static void hyrm$customBlacklistPolicy(Entity first, Entity second,
            CallbackInfoReturnable<Boolean> info) {
        // This is skipped when a preview decides the pair, so the bypass never contradicts a
        // preview answer, whatever order the injectors run in.
        if (MagePreviewService.relation(first, second) == null
                && HywTargetBlacklist.bypassPair(first, second)) {
            info.setReturnValue(false);
        }
    }

    @Inject(method = "isTargetBlacklistProtectedPair", at = @At("HEAD"), cancellable = true)
    private static void hyrm$explicitTarget(final Entity attacker, final Entity target,
            final CallbackInfoReturnable<Boolean> cir) {
        // Every condition must hold: a Mob attacker, a living target, an explicit attack from
        // CombatService, and CombatRules allowing the command. Any failure leaves the original
        // blacklist check in place.
        if (!(attacker instanceof Mob mob)
                || !(target instanceof LivingEntity livingTarget)
                || !CombatService.explicitlyAttacking(mob, livingTarget)
                || !CombatRules.commandable(mob, livingTarget)) return;
        cir.setReturnValue(false);
    }
}
