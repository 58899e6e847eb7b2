/*
 * Decides whether one mob may damage or automatically engage another entity, layering checks that
 * end at the first decisive answer. Basic validity comes first, then mage preview relations,
 * shared or related owners, diplomacy alliances, team fallbacks and protected passengers.
 * Automatic engagement adds the combat stance, siege and ignore rules, and relation- or list-based
 * hostility on top of allowed.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.CombatTargetingHelper;
import ydmsama.hundred_years_war.main.utils.RelationSystem;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;
import ydmsama.hundred_years_war.main.utils.TargetListManager;

public final class CombatRules {
    private CombatRules() {
    }

    /**
     * A non-null preview relation short-circuits the rest. A preview of false means the blacklist
     * and friendly-collision checks are never consulted.
     */
    public static boolean allowed(Mob attacker, LivingEntity target) {
        if (!explicitDamageAllowed(attacker, target)) {
            return false;
        }
        Boolean preview = MagePreviewService.relation(attacker, target);
        if (preview != null) {
            return !preview;
        }
        return !HywTargetBlacklist.blocked(attacker, target)
                && !ServerRelationHelper.shouldIgnoreFriendlyCollision(attacker, target);
    }

    public static boolean commandable(Mob attacker, LivingEntity target) {
        return attacker != null
                && target != null
                && attacker != target
                && attacker.m_6084_()
                && !attacker.m_213877_()
                && target.m_6084_()
                && !target.m_213877_()
                && attacker.m_9236_() == target.m_9236_()
                && !target.m_5833_()
                && (!(target instanceof Player player) || !player.m_7500_());
    }

    /**
     * The order sets precedence. A preview relation overrides owner protection, and an explicit
     * diplomacy answer decides before the m_7307_ team checks. Those team checks run in both
     * directions only when diplomacy returns null.
     */
    public static boolean explicitDamageAllowed(Mob attacker, LivingEntity target) {
        if (!commandable(attacker, target)) {
            return false;
        }
        Boolean preview = MagePreviewService.relation(attacker, target);
        if (preview != null) {
            return !preview;
        }
        if (protectedOwners(attacker, target)) {
            return false;
        }
        Boolean alliance = ManagedDiplomacy.alliance(attacker, target);
        // FALSE from diplomacy skips the team fallback, so an explicit non-alliance allows damage
        // even between teammates.
        if (Boolean.TRUE.equals(alliance) || alliance == null && (attacker.m_7307_(target) || target.m_7307_(attacker))) {
            return false;
        }
        // Attacking a mount is refused when any passenger is protected relative to the attacker.
        for (Entity passenger : target.m_20197_()) {
            if (protectedOwners(attacker, passenger)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Protection holds for the same owner or a scoreboard alliance, even when one side has no
     * owner. Otherwise HOSTILE in either direction beats FRIENDLY or CONTROL. Example: forward
     * FRIENDLY with reverse HOSTILE gives false, and both directions neutral also give false.
     */
    private static boolean protectedOwners(Entity attacker, Entity target) {
        UUID attackerOwner = ServerRelationHelper.getRelationUUID(attacker);
        UUID targetOwner = ServerRelationHelper.getRelationUUID(target);
        if (attackerOwner != null && attackerOwner.equals(targetOwner)) return true;
        if (OwnerRelations.scoreboardAllied(attacker, target)) return true;
        if (attackerOwner == null || targetOwner == null) return false;
        RelationSystem.RelationType forward = RelationSystem.getRelation(attackerOwner, targetOwner);
        RelationSystem.RelationType reverse = RelationSystem.getRelation(targetOwner, attackerOwner);
        if (forward == RelationSystem.RelationType.HOSTILE || reverse == RelationSystem.RelationType.HOSTILE) return false;
        return forward == RelationSystem.RelationType.FRIENDLY
                || reverse == RelationSystem.RelationType.FRIENDLY
                || forward == RelationSystem.RelationType.CONTROL
                || reverse == RelationSystem.RelationType.CONTROL;
    }

    public static boolean automatic(Mob attacker, LivingEntity target, CombatStance stance) {
        if (stance == null
                || stance == CombatStance.CEASE_FIRE
                || stance == CombatStance.DEFAULT
                || !allowed(attacker, target)) {
            return false;
        }
        return automaticAfterAllowed(attacker, target, stance);
    }

    /**
     * Repeats the stance checks so that a direct call without allowed() still rejects null,
     * CEASE_FIRE and DEFAULT. INDISCRIMINATE engages anything past the siege and ignore filters.
     */
    static boolean automaticAfterAllowed(Mob attacker, LivingEntity target, CombatStance stance) {
        if (stance == null
                || stance == CombatStance.CEASE_FIRE
                || stance == CombatStance.DEFAULT
                || neutralEmptySiege(target)
                || CombatTargetingHelper.shouldIgnoreAsIndependentCombatTarget(target)) {
            return false;
        }
        if (stance == CombatStance.INDISCRIMINATE) {
            return true;
        }
        Boolean normal = ManagedDiplomacy.normalWildAlliance(attacker, target);
        if (normal != null) {
            return !normal.booleanValue();
        }
        if (ServerRelationHelper.canParticipateInRelation(target)) {
            return ServerRelationHelper.isEnemyRelation(attacker, target);
        }
        // Targets outside the relation system are engaged only if they are Enemy instances or are
        // on the target list.
        return target instanceof Enemy || TargetListManager.isInTargetList(target, false);
    }

    private static boolean neutralEmptySiege(LivingEntity target) {
        return target instanceof BaseCombatEntity unit && unit.isNeutralUncrewedSiegeWeapon();
    }
}
