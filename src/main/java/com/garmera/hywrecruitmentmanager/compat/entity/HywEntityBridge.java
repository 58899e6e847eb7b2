/*
 * Inspects and assigns HYW relation ownership on server-side entities. Both entry points first
 * require a server level and its server thread, then read the entity's relation identity and the
 * HYW interfaces it implements into an Inspection. assignOwner refuses to replace a different
 * owner and returns without writing when the requested owner is already set. Otherwise it writes
 * through native combat support when present, or else the relation-owner marker, and re-inspects
 * so the result shows the state HYW now reports. The package-private OwnershipTarget interface
 * keeps the assignment steps apart from Mob, so assignOwner can run against any implementation of
 * those four operations.
 */
package com.garmera.hywrecruitmentmanager.compat.entity;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;
import ydmsama.hundred_years_war.main.utils.RelationIdentity;
import ydmsama.hundred_years_war.main.utils.RelationOwnerMarkedEntity;
import ydmsama.hundred_years_war.main.utils.ServerRelationHelper;

public final class HywEntityBridge {
    private HywEntityBridge() {}

    public static Inspection inspect(Entity entity) {
        Objects.requireNonNull(entity, "entity");
        requireServerThread(entity);
        return inspectOnServer(entity);
    }

    /**
     * Wraps the mob as the default target, so every check and write goes through
     * EntityOwnershipTarget.
     */
    public static AssignmentResult assignOwner(Mob mob, UUID ownerUUID) {
        Objects.requireNonNull(mob, "mob");
        return assignOwner(new EntityOwnershipTarget(mob), ownerUUID);
    }

    static AssignmentResult assignOwner(OwnershipTarget target, UUID ownerUUID) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(ownerUUID, "ownerUUID");

        // The thread check comes before any read or write of entity state.
        target.requireServerThread();
        Inspection before = target.inspect();
        // The same owner yields ALREADY_OWNED with no write; a different owner throws rather than
        // being overwritten.
        if (before.ownerUUID().isPresent()) {
            if (!before.ownerUUID().get().equals(ownerUUID)) {
                throw new IllegalStateException("Cannot replace an existing HYW relation owner");
            }
            return new AssignmentResult(AssignmentKind.ALREADY_OWNED, before);
        }

        AssignmentKind kind;
        // Native support is chosen over the marker when an entity offers both.
        if (before.nativeCombatSupport()) {
            target.setNativeOwner(ownerUUID);
            kind = AssignmentKind.NATIVE_OWNER;
        } else if (before.relationMarkerAvailable()) {
            target.setRelationOwner(ownerUUID);
            kind = AssignmentKind.RELATION_MARKER;
        } else {
            throw new IllegalStateException("HYW relation owner mixin is unavailable on this mob");
        }

        Inspection after = target.inspect();
        return new AssignmentResult(kind, after);
    }

    private static Inspection inspectOnServer(Entity entity) {
        RelationIdentity identity = ServerRelationHelper.getRelationIdentity(entity);
        // hasMarker can be true only when the interface is implemented, matching Inspection's
        // check.
        boolean markerAvailable = entity instanceof RelationOwnerMarkedEntity;
        boolean hasMarker = markerAvailable
                && ((RelationOwnerMarkedEntity) entity).hyw$hasRelationIdentityMarker();
        // OWNED wins over KNOWN_NULL_OWNER; any other identity is UNKNOWN.
        IdentityKind kind = identity.hasOwnerUUID()
                ? IdentityKind.OWNED
                : identity.isKnownNullOwner() ? IdentityKind.KNOWN_NULL_OWNER : IdentityKind.UNKNOWN;
        // The Inspection constructor throws if hasOwnerUUID disagrees with ownerUUID being
        // non-null, or if a BaseCombatEntity does not also implement BaseCombatSupport.
        return new Inspection(
                entity instanceof BaseCombatEntity,
                entity instanceof BaseCombatSupport,
                markerAvailable,
                hasMarker,
                kind,
                Optional.ofNullable(identity.ownerUUID()));
    }

    private static void requireServerThread(Entity entity) {
        // m_9236_() must return a ServerLevel and that level's m_7654_().m_18695_() must be true;
        // otherwise IllegalStateException is thrown.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            throw new IllegalStateException("HYW entity ownership requires a server level");
        }
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("HYW entity ownership requires the server thread");
        }
    }

    public enum IdentityKind {
        UNKNOWN,
        KNOWN_NULL_OWNER,
        OWNED
    }

    public enum AssignmentKind {
        ALREADY_OWNED,
        NATIVE_OWNER,
        RELATION_MARKER
    }

    public record Inspection(boolean nativeCombatEntity, boolean nativeCombatSupport,
                             boolean relationMarkerAvailable, boolean hasRelationMarker,
                             IdentityKind identityKind, Optional<UUID> ownerUUID) {
        public Inspection {
            Objects.requireNonNull(identityKind, "identityKind");
            Objects.requireNonNull(ownerUUID, "ownerUUID");
            // OWNED with an empty Optional and KNOWN_NULL_OWNER with a UUID both throw.
            if ((identityKind == IdentityKind.OWNED) != ownerUUID.isPresent()) {
                throw new IllegalArgumentException("Owned identity must contain exactly one owner UUID");
            }
            if (nativeCombatEntity && !nativeCombatSupport) {
                throw new IllegalArgumentException("Native combat entities must support HYW ownership");
            }
            if (hasRelationMarker && !relationMarkerAvailable) {
                throw new IllegalArgumentException("A present relation marker requires its interface");
            }
        }
    }

    public record AssignmentResult(AssignmentKind kind, Inspection inspection) {
        public AssignmentResult {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(inspection, "inspection");
        }
    }

    interface OwnershipTarget {
        void requireServerThread();

        Inspection inspect();

        void setNativeOwner(UUID ownerUUID);

        void setRelationOwner(UUID ownerUUID);
    }

    private record EntityOwnershipTarget(Mob mob) implements OwnershipTarget {
        @Override
        public void requireServerThread() {
            HywEntityBridge.requireServerThread(mob);
        }

        @Override
        public Inspection inspect() {
            return HywEntityBridge.inspectOnServer(mob);
        }

        @Override
        public void setNativeOwner(UUID ownerUUID) {
            // Throws while m_20160_() is true, before any owner is written, so a refusal leaves
            // the mob unchanged.
            if (mob.m_20160_()) {
                throw new IllegalStateException("Assign native ownership before attaching passengers");
            }
            ((BaseCombatSupport) mob).m_30586_(ownerUUID);
        }

        @Override
        public void setRelationOwner(UUID ownerUUID) {
            // A TamableAnimal for which m_21824_() is true is refused; assignOwner reaches this
            // only after confirming relationMarkerAvailable, so the cast below matches the
            // inspected interface.
            if (mob instanceof TamableAnimal animal && animal.m_21824_()) {
                throw new IllegalStateException(
                        "A tamed mob without an owner must be repaired before assigning a relation marker");
            }
            ((RelationOwnerMarkedEntity) mob).hyw$markRelationOwnerUUID(ownerUUID);
        }
    }
}
