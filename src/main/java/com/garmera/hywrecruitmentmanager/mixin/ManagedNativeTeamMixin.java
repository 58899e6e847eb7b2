/*
 * Static HEAD hooks on ServerRelationHelper. Each one decides only when its helper gives an
 * answer, and otherwise lets the original relation logic run. Spell components get an identity
 * from NativeSpellComponents, scoreboard allies are forced to be protected and not enemies, and
 * ManagedDiplomacy decides enmity for the remaining pairs when it has a verdict.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import com.garmera.hywrecruitmentmanager.combat.ManagedDiplomacy;
import com.garmera.hywrecruitmentmanager.combat.OwnerRelations;
import com.garmera.hywrecruitmentmanager.unit.NativeSpellComponents;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ydmsama.hundred_years_war.main.utils.RelationIdentity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Supplies relation identities for spell casters and applies scoreboard alliances and diplomacy
 * to the relation checks; otherwise the original logic runs.
 */
@Mixin(value = ServerRelationHelper.class, remap = false)
public abstract class ManagedNativeTeamMixin {
    @Inject(method = "getRelationIdentity", at = @At("HEAD"), cancellable = true)
    private static void hyrm$spellCasterIdentity(Entity entity, CallbackInfoReturnable<RelationIdentity> cir) {
        // A null result means the entity gets no identity from NativeSpellComponents, and the
        // original lookup runs.
        RelationIdentity identity = NativeSpellComponents.relationIdentity(entity);
        if (identity != null) cir.setReturnValue(identity);
    }

    @Inject(method = "isRelationProtected", at = @At("HEAD"), cancellable = true)
    private static void hyrm$scoreboardProtection(Entity first, Entity second, CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces true. Pairs that are not allied still reach the original protection
        // check.
        if (OwnerRelations.scoreboardAllied(first, second)) cir.setReturnValue(true);
    }

    @Inject(method = "isEnemyRelation", at = @At("HEAD"), cancellable = true)
    private static void hyrm$scoreboardPeace(Entity first, Entity second, CallbackInfoReturnable<Boolean> cir) {
        // A scoreboard alliance wins over diplomacy, so allied pairs are never reported as
        // enemies.
        if (OwnerRelations.scoreboardAllied(first, second)) cir.setReturnValue(false);
        else {
            Boolean normal = ManagedDiplomacy.normalWildAlliance(first, second);
            // The Boolean is tri-state: null leaves the original check, true means not enemies,
            // and false means enemies. For example, normal = false returns true.
            if (normal != null) cir.setReturnValue(!normal);
        }
    }
}
