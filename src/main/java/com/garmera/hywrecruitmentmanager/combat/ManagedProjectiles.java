/*
 * Answers two projectile questions for army combat: whether an independent-ability projectile
 * should treat a living candidate as an enemy, and whether a projectile should pass through a
 * friendly target. configuredEnemy requires the owner Mob to match the actor UUID stored on the
 * projectile, and to be a preview mage or an identified unit, before deferring to
 * AbilitySafety.enemy.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.abilities.AbilitySafety;
import com.garmera.hywrecruitmentmanager.mage.MagePreviewService;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class ManagedProjectiles {
    private ManagedProjectiles() {
    }

    public static boolean configuredEnemy(Projectile projectile, Entity candidate) {
        if (projectile.m_9236_().f_46443_ || !(candidate instanceof LivingEntity)) {
            return false;
        }
        // Any mismatch returns false: a non-Mob owner, an unset flag, or a missing or different
        // stored UUID.
        if (!(projectile.m_19749_() instanceof Mob owner)
            || !projectile.getPersistentData().m_128471_("hyw_recruitment_manager:independent_ability")
            || !projectile.getPersistentData().m_128403_("hyw_recruitment_manager:independent_actor")
            || !owner.m_20148_().equals(projectile.getPersistentData().m_128342_("hyw_recruitment_manager:independent_actor"))) {
            return false;
        }
        if (!MagePreviewService.preview(owner) && UnitService.readIdentity(owner).isEmpty()) {
            return false;
        }
        return AbilitySafety.enemy(owner, (LivingEntity) candidate);
    }

    public static boolean ignoresFriendlyCollision(Projectile projectile, Entity candidate) {
        Entity owner = projectile.m_19749_();
        // Applies only when the owner or the candidate is an army entity. The projectile is
        // friendly if the relation helper cancels friendly damage, or if the owner is
        // scoreboard-allied with the candidate or any entity from its m_20197_.
        if (owner == null || candidate == null || !(army(owner) || army(candidate))) {
            return false;
        }
        if (ServerRelationHelper.shouldCancelFriendlyDamage(owner, candidate)) {
            return true;
        }
        if (OwnerRelations.scoreboardAllied(owner, candidate)) {
            return true;
        }
        for (Entity passenger : candidate.m_20197_()) {
            if (OwnerRelations.scoreboardAllied(owner, passenger)) {
                return true;
            }
        }
        return false;
    }

    private static boolean army(Entity entity) {
        // An entity is army when it is a BaseCombatSupport or carries a relation identity marker.
        return entity instanceof BaseCombatSupport
            || entity instanceof RelationOwnerMarkedEntity marked && marked.hyw$hasRelationIdentityMarker();
    }
}
