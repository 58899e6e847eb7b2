/*
 * Decides whether a summoned mob is hostile, stores that as a boolean under KEY in its persistent
 * data, and sets or clears its owner to match. apply derives the flag from the casting player,
 * inherit and inheritSnapshot copy alignment from a casting mob, and assignOwner consults the flag
 * later so hostile summons stay ownerless.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.compat.entity.HywEntityBridge;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.CreativeModeSettings;
import ydmsama.hundred_years_war.main.utils.RelationIdentity;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class SummonAlignment {
    public static final String KEY = "hyw_recruitment_manager:hostile_summon";
    public static final String INHERITED_RELATION_KEY = "hyw_recruitment_manager:inherited_army_relation";
    private SummonAlignment() {}
    /**
     * An entity that never had the flag written reads as not hostile.
     */
    public static boolean hostile(Entity entity) { return entity.getPersistentData().m_128471_(KEY); }
    public static void apply(Mob mob, UUID caster) {
        // The caster is looked up by UUID in the mob's level first, then server-wide, so a caster
        // in another dimension is still found.
        Player player = mob.m_9236_() instanceof ServerLevel level ? level.m_46003_(caster) : null;
        if (player == null && mob.m_9236_() instanceof ServerLevel level) player = level.m_7654_().m_6846_().m_11259_(caster);
        // Hostile only when the caster is found, m_7500_ holds for it, and CreativeModeSettings
        // does not mark its summons friendly; an unresolved caster gives a non-hostile summon.
        mob.getPersistentData().m_128379_(KEY, player != null && player.m_7500_() && !CreativeModeSettings.isSummonFriendly(player));
    }
    public static void inherit(Mob caster, Mob mob, UUID casterOwner) {
        RelationIdentity casterRelation = ServerRelationHelper.getRelationIdentity(caster);
        // An explicit flag on the caster wins; otherwise the caster counts as hostile when its
        // relation is known to have a null owner.
        boolean hostile = caster.getPersistentData().m_128441_(KEY) ? hostile(caster) : casterRelation.isKnownNullOwner();
        // A friendly summon takes the caster's relation owner when one exists, otherwise the
        // supplied casterOwner.
        UUID owner = hostile ? null : casterRelation.hasOwnerUUID() ? casterRelation.ownerUUID() : casterOwner;
        inheritSnapshot(mob, hostile, owner);
    }
    public static void inheritSnapshot(Mob mob, boolean hostileCaster, UUID casterOwner) {
        boolean hostile = hostileCaster;
        UUID owner = hostile ? null : casterOwner;
        mob.getPersistentData().m_128379_(KEY, hostile);
        // Marks that the relation came from a caster, alongside the hostile flag.
        mob.getPersistentData().m_128379_(INHERITED_RELATION_KEY, true);
        // Hostile summons get a null owner on both the combat unit and the relation marker.
        if (mob instanceof BaseCombatSupport unit) unit.m_30586_(owner);
        if (mob instanceof RelationOwnerMarkedEntity relation) {
            if (owner == null) relation.hyw$markKnownNullRelationOwner(); else relation.hyw$markRelationOwnerUUID(owner);
        }
    }
    /**
     * A hostile mob is stripped of any owner instead of being given the player, so ownership can
     * never override a hostile flag.
     */
    public static void assignOwner(Mob mob, UUID player) { if (hostile(mob)) { if (mob instanceof BaseCombatSupport unit) unit.m_30586_(null); if (mob instanceof RelationOwnerMarkedEntity relation) relation.hyw$markKnownNullRelationOwner(); } else HywEntityBridge.assignOwner(mob, player); }
}
