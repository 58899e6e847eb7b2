// Stand-in for the Hundred Years War mod's ServerRelationHelper (not the real class): who is friend or foe, from owners and the relation system.
package ydmsama.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;

public final class ServerRelationHelper {
    private ServerRelationHelper() {
    }

    /** The side of an entity; projectiles take their shooter's. */
    public static RelationIdentity getRelationIdentity(Entity entity) {
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null && projectile.m_19749_() != entity) {
            return getRelationIdentity(projectile.m_19749_());
        }
        return resolveDirectRelationIdentity(entity);
    }

    /**
     * Players own themselves; HYW units belong to their owner or, without one, to nobody; marked mobs to their
     * marker; tamed animals to their owner; anything else is unknown.
     */
    private static RelationIdentity resolveDirectRelationIdentity(Entity entity) {
        if (entity == null) {
            return RelationIdentity.unknown();
        }
        if (entity instanceof Player player) {
            return RelationIdentity.owner(player.m_20148_());
        }
        if (entity instanceof BaseCombatSupport unit) {
            return RelationIdentity.owner(unit.m_21805_());
        }
        if (entity instanceof RelationOwnerMarkedEntity marked && marked.hyw$hasRelationIdentityMarker()) {
            return marked.hyw$isKnownNullRelationOwner() ? RelationIdentity.knownNullOwner()
                    : RelationIdentity.owner(marked.hyw$getMarkedRelationOwnerUUID());
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return RelationIdentity.owner(ownable.m_21805_());
        }
        return RelationIdentity.unknown();
    }

    public static UUID getRelationUUID(Entity entity) {
        return getRelationIdentity(entity).ownerUUID();
    }

    public static boolean canParticipateInRelation(Entity entity) {
        return getRelationIdentity(entity).isKnown();
    }

    /** Ownerless units fight every owned side; owned sides fight when either declared the other hostile. */
    public static boolean isEnemyRelation(Entity first, Entity second) {
        RelationIdentity a = getRelationIdentity(first);
        RelationIdentity b = getRelationIdentity(second);
        if (!a.isKnown() || !b.isKnown() || first == second) {
            return false;
        }
        if (a.isKnownNullOwner() || b.isKnownNullOwner()) {
            return a.isKnownNullOwner() != b.isKnownNullOwner();
        }
        if (a.ownerUUID().equals(b.ownerUUID())) {
            return false;
        }
        return RelationSystem.getRelation(a.ownerUUID(), b.ownerUUID()) == RelationSystem.RelationType.HOSTILE
                || RelationSystem.getRelation(b.ownerUUID(), a.ownerUUID()) == RelationSystem.RelationType.HOSTILE;
    }

    /** Same owner, both ownerless, or a friendly or controlling relation with no hostility either way. */
    public static boolean isRelationProtected(Entity first, Entity second) {
        RelationIdentity a = getRelationIdentity(first);
        RelationIdentity b = getRelationIdentity(second);
        if (!a.isKnown() || !b.isKnown()) {
            return false;
        }
        if (a.isKnownNullOwner() || b.isKnownNullOwner()) {
            return a.isKnownNullOwner() && b.isKnownNullOwner();
        }
        if (a.ownerUUID().equals(b.ownerUUID())) {
            return true;
        }
        RelationSystem.RelationType forward = RelationSystem.getRelation(a.ownerUUID(), b.ownerUUID());
        RelationSystem.RelationType reverse = RelationSystem.getRelation(b.ownerUUID(), a.ownerUUID());
        if (forward == RelationSystem.RelationType.HOSTILE || reverse == RelationSystem.RelationType.HOSTILE) {
            return false;
        }
        return forward == RelationSystem.RelationType.FRIENDLY || reverse == RelationSystem.RelationType.FRIENDLY
                || forward == RelationSystem.RelationType.CONTROL || reverse == RelationSystem.RelationType.CONTROL;
    }

    public static boolean shouldIgnoreFriendlyCollision(Entity first, Entity second) {
        return first != second && isRelationProtected(first, second);
    }

    public static boolean shouldCancelFriendlyDamage(Entity attacker, Entity target) {
        return attacker != target && isRelationProtected(attacker, target);
    }

    public static boolean isTargetBlacklistProtectedPair(Entity attacker, Entity target) {
        return isRelationProtected(attacker, target);
    }

    /** The player owns the entity, or the owner gave the player control. */
    public static boolean hasControlOver(Player player, Entity entity) {
        UUID owner = getRelationUUID(entity);
        return player != null && owner != null && (owner.equals(player.m_20148_())
                || RelationSystem.getRelation(owner, player.m_20148_()) == RelationSystem.RelationType.CONTROL);
    }
}
