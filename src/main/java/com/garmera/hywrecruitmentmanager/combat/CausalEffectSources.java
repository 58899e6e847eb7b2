/*
 * Records, on non-living entities, a tag that describes the mob behind them, and later decides
 * whether a living recipient should be spared by that entity. assign builds the profile from the
 * owner's relation identity, target and monster setting, or else carries over a profile already
 * held by the source or its owner. joined and observe refresh the profile when an entity enters a
 * server level, and sameSource keeps an unchanged profile from being rebuilt. protects reads the
 * saved tag and prefers the live actor's relations while that actor can still be found in the
 * level.
 */
package com.garmera.hywrecruitmentmanager.combat;

import com.garmera.hywrecruitmentmanager.abilities.IndependentProjectiles;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.RelationIdentity;
import ydmsama.hundred_years_war.main.utils.RelationSystem;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Forge registers this class's static event handlers on the bus for this mod id.
 */
@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class CausalEffectSources {
    /**
     * Key of the per-entity tag that holds the saved cause profile; sameSource and protects accept
     * only schema 1.
     */
    private static final String KEY = "hyw_recruitment_manager:effect_source";
    private CausalEffectSources() { }
    /**
     * Returns at once for living carriers and when the carrier level's flag is set; otherwise it
     * drops any old profile, then builds a fresh one for a managed or army owner, or falls back to
     * copying the source's or owner's profile.
     */
    public static void assign(Entity carrier, Entity source) {
        if (carrier.m_9236_().f_46443_ || carrier instanceof LivingEntity) return;
        IndependentProjectiles.ownerChanged(carrier,source);
        // Removal comes before the source checks, so a null, self or other-level source leaves the
        // carrier with no profile at all.
        carrier.getPersistentData().m_128473_(KEY);
            if (source == null || source == carrier || source.m_9236_()!=carrier.m_9236_()) return;
        IndependentProjectiles.inherit(carrier,source);
            Entity actor = AlliedEffects.owner(source);
            if (actor instanceof Mob mob && ( ManagedDiplomacy.managed(mob) || OwnerRelations.army(mob))) {
            RelationIdentity identity = ServerRelationHelper.getRelationIdentity(mob);
            // An unknown identity leaves the carrier with no profile and also skips the copy
            // fallbacks below.
            if (!identity.isKnown()) return;
            CompoundTag tag = new CompoundTag();
            // The actor UUID lets protects find the actor again, and together with the scoreboard
            // name lets sameSource notice a changed source.
            tag.m_128405_("schema",1); tag.m_128362_("actor",actor.m_20148_()); tag.m_128359_("scoreboardName",actor.m_6302_());
            if (identity.ownerUUID()!=null) tag.m_128362_("owner",identity.ownerUUID());
            tag.m_128379_("knownNull",identity.isKnownNullOwner());
            tag.m_128379_("normalMonsters",normalMonsters(mob));
            // explicitTarget is stored only while the mob is explicitly attacking that target, so
            // the monster rule in protects never spares it.
            UUID target = hostileTarget(mob); if (target!=null) tag.m_128362_("explicitTarget",target);
            carrier.getPersistentData().m_128365_(KEY,tag);
            } else if (source.getPersistentData().m_128425_(KEY,10))
            carrier.getPersistentData().m_128365_(KEY,source.getPersistentData().m_128469_(KEY).m_6426_());
            else if (actor!=null && actor.getPersistentData().m_128425_(KEY,10))
            carrier.getPersistentData().m_128365_(KEY,actor.getPersistentData().m_128469_(KEY).m_6426_());
    }
    /**
     * Runs at lowest priority on server levels only; inherit with a null source runs only for
     * entities that were not loaded from disk.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        if (!event.loadedFromDisk()) IndependentProjectiles.inherit(event.getEntity(),null);
        observe(event.getEntity());
    }
    /**
     * Refreshes a server-side, non-living carrier that has an owner capability and an owner other
     * than itself.
     */
    public static void observe(Entity carrier) {
        if (!(carrier.m_9236_() instanceof ServerLevel) || carrier instanceof LivingEntity || !AlliedEffects.hasOwnerCapability(carrier)) return;
        Entity owner = AlliedEffects.owner(carrier); if (owner==null || owner==carrier) return;
        // When no profile was saved, no actor field can match, so sameSource fails and assign
        // runs.
        CompoundTag saved = carrier.getPersistentData().m_128469_(KEY); if (sameSource(owner,saved)) return;
        assign(carrier,owner);
    }
    private static boolean normalMonsters(Mob actor) { return ManagedDiplomacy.normalMonsterRelations(actor); }
    /**
     * Uses the native target for BaseCombatEntity units and the mob's ordinary target otherwise,
     * and reports it only while CombatService treats the attack as explicit.
     */
    private static UUID hostileTarget(Mob actor) { LivingEntity target = actor instanceof BaseCombatEntity nativeUnit ? nativeUnit.getHywTarget() : actor.m_5448_(); return target!=null && CombatService.explicitlyAttacking(actor,target) ? target.m_20148_() : null; }
    /**
     * True only when every field assign would write still matches; a missing owner or target field
     * must match a null current value.
     */
    private static boolean sameSource(Entity actor,CompoundTag saved) {
        if (!(actor instanceof Mob mob && ((ManagedDiplomacy.managed(mob) || OwnerRelations.army(mob)) && saved.m_128451_("schema")==1 && saved.m_128403_("actor") && saved.m_128342_("actor").equals(actor.m_20148_())))) return false;
        RelationIdentity identity = ServerRelationHelper.getRelationIdentity(actor); return identity.isKnown() && identity.isKnownNullOwner()==saved.m_128471_("knownNull") && Objects.equals(identity.ownerUUID(), saved.m_128403_("owner")?saved.m_128342_("owner"):null)
            && actor.m_6302_().equals(saved.m_128461_("scoreboardName")) && normalMonsters(mob)==saved.m_128471_("normalMonsters") && Objects.equals(hostileTarget(mob),saved.m_128403_("explicitTarget")?saved.m_128342_("explicitTarget"):null);
    }
    public static boolean protects(Entity profile, LivingEntity recipient) {
        if (profile==null || !(recipient.m_9236_() instanceof ServerLevel) || profile.m_9236_()!=recipient.m_9236_() || profile instanceof LivingEntity || !profile.getPersistentData().m_128425_(KEY,10)) return false;
        CompoundTag saved = profile.getPersistentData().m_128469_(KEY);
        // A recipient that is the saved actor gets no protection from this profile.
        if (saved.m_128451_("schema")!=1 || !saved.m_128403_("actor") || saved.m_128342_("actor").equals(recipient.m_20148_())) return false;
        // While the actor is loaded only its live relations count, and the saved owner fields
        // below are not consulted.
        Entity actor = ((ServerLevel)recipient.m_9236_()).m_8791_(saved.m_128342_("actor")); if (actor!=null) return (ManagedDiplomacy.managed(actor)||OwnerRelations.army(actor)) && actor!=recipient && (OwnerRelations.scoreboardAllied(actor,recipient) || ServerRelationHelper.isRelationProtected(actor,recipient) || Boolean.TRUE.equals(ManagedDiplomacy.alliance(actor,recipient)));
        RelationIdentity target = ServerRelationHelper.getRelationIdentity(recipient); UUID sourceOwner = saved.m_128403_("owner")?saved.m_128342_("owner"):null;
        // The saved scoreboard name is looked up as a team only up to 256 characters; if it is too
        // long or absent, the team comes from the saved owner.
        if (OwnerRelations.enabled()) { Team team=null; String teamName=saved.m_128461_("scoreboardName"); if (teamName.length()<=256) team=profile.m_9236_().m_6188_().m_83500_(teamName); if (team==null) team=OwnerRelations.teamForOwner(profile,sourceOwner); if (team!=null && team.m_83536_(OwnerRelations.effectiveTeam(recipient))) return true; }
        // Example: equal owner UUIDs protect; two null owners protect only when the profile saved
        // a known null owner and the recipient's identity is known.
        UUID targetOwner = target.ownerUUID(); if (sourceOwner!=null && sourceOwner.equals(targetOwner)) return true; if (sourceOwner==null && targetOwner==null && saved.m_128471_("knownNull") && target.isKnown()) return true;
        if (sourceOwner!=null && targetOwner!=null) {
        RelationSystem.RelationType outgoing=RelationSystem.getRelation(sourceOwner,targetOwner), incoming=RelationSystem.getRelation(targetOwner,sourceOwner);
        // Hostility in either direction wins: outgoing FRIENDLY with incoming HOSTILE returns
        // false.
        if (outgoing==RelationSystem.RelationType.HOSTILE || incoming==RelationSystem.RelationType.HOSTILE) return false;
        if (outgoing==RelationSystem.RelationType.FRIENDLY || incoming==RelationSystem.RelationType.FRIENDLY || outgoing==RelationSystem.RelationType.CONTROL || incoming==RelationSystem.RelationType.CONTROL) return true;
        }
        // Last rule: with normalMonsters saved, an unmanaged Enemy with no known identity that is
        // not the saved explicit target is spared.
        return saved.m_128471_("normalMonsters") && recipient instanceof Enemy && !ManagedDiplomacy.managed(recipient) && !target.isKnown() && (!saved.m_128403_("explicitTarget") || !saved.m_128342_("explicitTarget").equals(recipient.m_20148_()));
    }
}
