/*
 * Decides when two entities count as allies or neutrals, and blocks targeting and damage between
 * them through two event handlers. Team resolution follows a relation source to its actor and, for
 * army units whose only team is their recorded spawn team, uses the owner's team instead. allied
 * tries scoreboard teams, then a shared owner, then relations in both directions. neutralToArmy
 * keeps mobs outside the relation system from fighting army units unless provoked or set to target
 * the owner.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.config.HyrmConfig;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mixin.PlayerTargetGoalAccess;
import com.garmera.hywrecruitmentmanager.natural.NaturalArmy;
import com.garmera.hywrecruitmentmanager.unit.NativeSpellComponents;
import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.RelationSystem;
import ydmsama.hundred_years_war.main.utils.RelationSystem.RelationType;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class OwnerRelations {
    private OwnerRelations() {
    }

    /**
     * SPEC must be loaded before the value is read; scoreboardAllied and allied return false while
     * this is off.
     */
    public static boolean enabled() {
        return HyrmConfig.SPEC.isLoaded() && HyrmConfig.SCOREBOARD_RELATIONS.get();
    }

    /**
     * Army units are Mobs that are BaseCombatSupport, carry the hyw_recruitment_manager:unit key,
     * or are template-managed, and that also have a relation owner.
     */
    public static boolean army(Entity entity) {
        return entity instanceof Mob mob
                && (mob instanceof BaseCombatSupport || mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit") || NativeTemplateSettings.managed(mob))
                && ServerRelationHelper.getRelationUUID(mob) != null;
    }

    /**
     * An entity with a different relation source takes that actor's team. An explicit team is kept
     * unless it is the recorded spawn team, and non-army entities keep theirs, possibly null.
     */
    public static Team effectiveTeam(Entity entity) {
        if (entity == null) {
            return null;
        }
        Entity actor = NativeSpellComponents.relationSource(entity);
        if (actor != null && actor != entity) {
            return effectiveTeam(actor);
        }
        Scoreboard scoreboard = entity.m_9236_().m_6188_();
        Team explicit = scoreboard.m_83500_(entity.m_6302_());
        if ((explicit != null && !NativeSpawnTeams.nativeDefault(entity, explicit)) || !army(entity)) {
            return explicit;
        }
        UUID ownerId = ServerRelationHelper.getRelationUUID(entity);
        return teamForOwner(entity, ownerId);
    }

    /**
     * Resolves the owner's team by scoreboard name: the online player's m_6302_ name, else the
     * name from the server's m_129927_ profile lookup, else the UUID string.
     */
    public static Team teamForOwner(Entity reference, UUID ownerId) {
        if (reference == null || ownerId == null) {
            return null;
        }
        Scoreboard scoreboard = reference.m_9236_().m_6188_();
        Player online = reference.m_9236_().m_46003_(ownerId);
        if (online != null) {
            return scoreboard.m_83500_(online.m_6302_());
        }

        MinecraftServer server = reference.m_20194_();
        if (server != null && server.m_129927_() != null) {
            Optional<GameProfile> profile = server.m_129927_().m_11002_(ownerId);
            if (profile.isPresent()) {
                return scoreboard.m_83500_(profile.get().getName());
            }
        }
        return scoreboard.m_83500_(ownerId.toString());
    }

    public static boolean scoreboardAllied(Entity first, Entity second) {
        if (!enabled() || first == null || second == null || first.m_9236_() != second.m_9236_()) {
            return false;
        }
        Team firstTeam = effectiveTeam(first);
        // Only the first team is checked for null; the second may be null and is passed to
        // m_83536_ as it is.
        return firstTeam != null && firstTeam.m_83536_(effectiveTeam(second));
    }

    public static boolean allied(Entity first, Entity second) {
        if (!enabled() || first == null || second == null || first.m_9236_() != second.m_9236_()) {
            return false;
        }
        // Scoreboard alliance is tried before owners, so team-mates with different owners, or no
        // owner, are still allies.
        if (scoreboardAllied(first, second)) {
            return true;
        }
        UUID firstOwner = ServerRelationHelper.getRelationUUID(first);
        UUID secondOwner = ServerRelationHelper.getRelationUUID(second);
        if (firstOwner == null || secondOwner == null) {
            return false;
        }
        if (firstOwner.equals(secondOwner)) {
            return true;
        }

        RelationType forward = RelationSystem.getRelation(firstOwner, secondOwner);
        RelationType reverse = RelationSystem.getRelation(secondOwner, firstOwner);
        // HOSTILE in either direction wins. Otherwise FRIENDLY or CONTROL in either direction is
        // enough, and anything else is not allied.
        if (forward == RelationType.HOSTILE || reverse == RelationType.HOSTILE) {
            return false;
        }
        return forward == RelationType.FRIENDLY || reverse == RelationType.FRIENDLY
                || forward == RelationType.CONTROL || reverse == RelationType.CONTROL;
    }

    /**
     * True when a mob outside the relation system should leave an army unit alone. owner below is
     * non-null because army() requires a relation UUID.
     */
    public static boolean neutralToArmy(Mob wildcard, Entity friendlyArmy) {
        Entity actor = NativeSpellComponents.relationSource(wildcard);
        if (actor instanceof Mob mob && mob != wildcard) {
            return neutralToArmy(mob, friendlyArmy);
        }
        if (wildcard == null || friendlyArmy == null || wildcard.m_9236_().f_46443_ || !army(friendlyArmy)
                || ServerRelationHelper.canParticipateInRelation(wildcard)) {
            return false;
        }
        // A FALSE answer from managed diplomacy rules out neutrality; null and TRUE fall through
        // to the checks below.
        if (Boolean.FALSE.equals(ManagedDiplomacy.normalWildAlliance(wildcard, friendlyArmy))) {
            return false;
        }

        UUID owner = ServerRelationHelper.getRelationUUID(friendlyArmy);
        LivingEntity retaliationTarget = wildcard.m_21188_();
        // Any provocation ends neutrality: the army unit or a same-owner entity as m_21188_, or
        // the owner as current target. For a NeutralMob, anger at the owner or at the unit, or
        // m_21674_ true for the online owner, also ends it.
        if (retaliationTarget != null && (retaliationTarget == friendlyArmy || owner.equals(ServerRelationHelper.getRelationUUID(retaliationTarget)))) {
            return false;
        }
        if (wildcard.m_5448_() instanceof Player current && owner.equals(current.m_20148_())) {
            return false;
        }

        if (wildcard instanceof NeutralMob neutral) {
            UUID anger = neutral.m_6120_();
            Player ownerOnline = wildcard.m_9236_().m_46003_(owner);
            return !owner.equals(anger)
                    && !friendlyArmy.m_20148_().equals(anger)
                    && (ownerOnline == null || !neutral.m_21674_(ownerOnline));
        }
        // Other mobs are neutral only when they are not an Enemy and are not targeting any player,
        // and, if the owner is online, no player-target goal would accept the owner.
        Player ownerEntity = wildcard.m_9236_().m_46003_(owner);
        return !(wildcard instanceof Enemy)
                && !(wildcard.m_5448_() instanceof Player)
                && (ownerEntity == null || !targetsPlayers(wildcard, ownerEntity));
    }

    public static boolean targetsPlayers(Mob mob, Player owner) {
        // Only goals exposed through PlayerTargetGoalAccess with a Player target type are tested;
        // the first whose adjusted conditions accept the owner gives true.
        for (WrappedGoal wrapped : mob.f_21346_.m_148105_()) {
            if (wrapped.m_26015_() instanceof PlayerTargetGoalAccess access
                    && Player.class.isAssignableFrom(access.hyrm$targetType())
                    && access.hyrm$targetConditions().m_148354_().m_26883_(-1.0).m_148355_().m_26893_().m_26885_(mob, owner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * LOWEST priority runs this veto after other handlers. Blocked targets are those the
     * relation-source actor is friendly with, allied army units, army units a wildcard is neutral
     * to, and diplomacy allies.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_) {
            return;
        }
        LivingEntity newTarget = event.getNewTarget();
        Entity actor = NativeSpellComponents.relationSource(mob);
        boolean actorFriendlyTarget = newTarget != null && actor != null
                && (scoreboardAllied(actor, newTarget)
                || ServerRelationHelper.shouldIgnoreFriendlyCollision(actor, newTarget)
                || Boolean.TRUE.equals(ManagedDiplomacy.alliance(actor, newTarget)));
        if (newTarget != null
                && (actorFriendlyTarget
                || (army(newTarget) && allied(mob, newTarget))
                || neutralToArmy(mob, newTarget)
                || Boolean.TRUE.equals(ManagedDiplomacy.alliance(mob, newTarget)))) {
            // Behaviour-target changes are cancelled outright; other kinds get a null target
            // instead.
            if (event.getTargetType() == LivingChangeTargetEvent.LivingTargetType.BEHAVIOR_TARGET) {
                event.setCanceled(true);
            } else {
                event.setNewTarget(null);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingAttackEvent event) {
        Entity source = event.getSource().m_7639_();
        Entity target = event.getEntity();
        // The NaturalArmy exception is checked first and lets the hit through before any
        // protection applies.
        if (NaturalArmy.allowsFriendlyPlayerAttack(source, target)) {
            return;
        }
        // CausalEffectSources protection uses m_7640_ and applies before the null-source and
        // f_46443_ checks.
        if (CausalEffectSources.protects(event.getSource().m_7640_(), event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        if (source == null || target.m_9236_().f_46443_) {
            return;
        }
        // Cancels when an army or diplomacy-managed side is involved and the two are allied, or
        // when a wildcard aggressor counts as neutral to the target; && binds before ||.
        if ((army(source) || army(target) || ManagedDiplomacy.managed(source) || ManagedDiplomacy.managed(target))
                && (allied(source, target) || Boolean.TRUE.equals(ManagedDiplomacy.alliance(source, target)))
                || source instanceof Mob aggressor && neutralToArmy(aggressor, target)) {
            event.setCanceled(true);
        }
    }
}
