/*
 * Builds a read-only picture of a mob on the server. inspect first validates the mob and its
 * UnitIdentity, then turns HywEntityBridge's inspection into a HywState. It then reads every
 * equipment slot and every registered attribute that the mob's AttributeMap holds, and packs all
 * of it into nested records. Both maps pass through immutableSorted, so they iterate in key order
 * whatever the slot or registry order. The Snapshot constructor checks again the entity match and
 * ownership agreement that inspect derives, so a Snapshot built by hand must keep them consistent.
 */
package com.garmera.hywrecruitmentmanager.unit.view;

import com.garmera.hywrecruitmentmanager.compat.entity.HywEntityBridge;
import com.garmera.hywrecruitmentmanager.unit.data.UnitIdentity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Read-only snapshot of a unit's live Minecraft state. */
public final class UnitView {
    /**
     * Private constructor, since only the static methods and nested records are used.
     */
    private UnitView() {}

    /**
     * Each precondition throws before any state is read: m_9236_() must be a ServerLevel, that
     * level's m_7654_().m_18695_() must hold, and identity.entityId() must equal the mob's
     * m_20148_().
     */
    public static Snapshot inspect(Mob mob, UnitIdentity identity) {
        Objects.requireNonNull(mob, "mob");
        Objects.requireNonNull(identity, "identity");
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            throw new IllegalStateException("Unit inspection requires a server level");
        }
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Unit inspection requires the server thread");
        }
        if (!mob.m_20148_().equals(identity.entityId())) {
            throw new IllegalArgumentException("Unit identity belongs to a different entity");
        }

        var inspection = HywEntityBridge.inspect(mob);
        // An empty bridge owner becomes null, so ownershipConsistent is true when the identity's
        // owner is also null; for example, identity owner A with no bridge owner gives false.
        UUID effectiveOwner = inspection.ownerUUID().orElse(null);
        var hyw = new HywState(
                effectiveOwner,
                Objects.equals(identity.ownerId(), effectiveOwner),
                inspection.nativeCombatEntity(),
                inspection.nativeCombatSupport(),
                inspection.relationMarkerAvailable(),
                inspection.hasRelationMarker(),
                inspection.identityKind().name());
        // Every slot is stored, empty ones included, under its m_20751_() string; if two slots
        // gave the same string, put would keep the later one.
        var equipment = new LinkedHashMap<String, ItemSnapshot>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot.m_20751_(), item(mob.m_6844_(slot)));
        }
        // Registry keys are flattened to strings so that attributes can key its result by id;
        // attributes the mob's map does not hold are dropped later.
        var registeredAttributes = new LinkedHashMap<String, Attribute>();
        for (var entry : ForgeRegistries.ATTRIBUTES.getEntries()) {
            registeredAttributes.put(entry.getKey().m_135782_().toString(), entry.getValue());
        }
        // requireNonNull makes the snapshot fail if the mob's type has no registry key, rather
        // than storing a null entityTypeId.
        return new Snapshot(
                mob.m_20148_(),
                Objects.requireNonNull(
                        ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_()),
                        "registered entity type").toString(),
                mob.m_7755_().getString(),
                identity,
                hyw,
                mob.m_21223_(),
                mob.m_21233_(),
                level.m_46472_().m_135782_().toString(),
                new Position(mob.m_20185_(), mob.m_20186_(), mob.m_20189_()),
                mob.m_6084_(),
                mob.m_213877_(),
                new Dimensions(mob.m_20205_(), mob.m_20206_()),
                new Mobility(
                        mob.m_21573_().getClass().getName(),
                        mob.m_21566_().getClass().getName(),
                        mob.m_21525_(),
                        mob.m_20159_(),
                        mob.m_20160_()),
                equipment,
                attributes(registeredAttributes, mob.m_21204_()));
    }

    /**
     * The item id must resolve in the item registry or requireNonNull throws; stackSnbt is the
     * string form of the tag the stack writes into a fresh empty CompoundTag.
     */
    private static ItemSnapshot item(ItemStack stack) {
        return new ItemSnapshot(
                Objects.requireNonNull(ForgeRegistries.ITEMS
                        .getKey(stack.m_41720_()), "registered item").toString(),
                stack.m_41613_(),
                stack.m_41739_(new CompoundTag()).toString());
    }

    /**
     * Package-private and fed by parameters, so it can run with any registry map and AttributeMap.
     * Only attributes for which m_22171_ is true are kept. A RangedAttribute adds its two bounds
     * as an AttributeRange, and any other attribute gets a null range.
     */
    static Map<String, AttributeSnapshot> attributes(
            Map<String, Attribute>
                    registeredAttributes,
            AttributeMap liveAttributes) {
        var result = new LinkedHashMap<String, AttributeSnapshot>();
        registeredAttributes.forEach((id, attribute) -> {
            if (liveAttributes.m_22171_(attribute)) {
                AttributeRange range = attribute instanceof RangedAttribute ranged
                        ? new AttributeRange(ranged.m_147361_(), ranged.m_147362_())
                        : null;
                result.put(id, new AttributeSnapshot(
                        attribute.m_22087_(),
                        liveAttributes.m_22185_(attribute),
                        liveAttributes.m_22181_(attribute),
                        attribute.m_22086_(),
                        range));
            }
        });
        return immutableSorted(result);
    }

    /**
     * Copies the entries in ascending natural String order into a LinkedHashMap, so the
     * unmodifiable view keeps that order; for example, keys "offhand" and "chest" come out as
     * "chest", "offhand". A null input, key or value throws NullPointerException.
     */
    private static <T> Map<String, T> immutableSorted(Map<String, T> input) {
        Objects.requireNonNull(input, "input");
        var copy = new LinkedHashMap<String, T>();
        input.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> copy.put(Objects.requireNonNull(entry.getKey(), "key"),
                        Objects.requireNonNull(entry.getValue(), "value")));
        return Collections.unmodifiableMap(copy);
    }

    public record Snapshot(UUID entityId, String entityTypeId, String name,
            UnitIdentity identity, HywState hyw, float health, float maximumHealth,
            String dimensionId, Position position, boolean alive, boolean removed,
            Dimensions dimensions, Mobility mobility,
            Map<String, ItemSnapshot> equipment,
            Map<String, AttributeSnapshot> attributes) {
        /**
         * equipment and attributes are not checked here directly, but immutableSorted rejects a
         * null map, key or value, so every non-primitive component except HywState's owner ends up
         * non-null.
         */
        public Snapshot {
            Objects.requireNonNull(entityId, "entityId");
            Objects.requireNonNull(entityTypeId, "entityTypeId");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(identity, "identity");
            Objects.requireNonNull(hyw, "hyw");
            Objects.requireNonNull(dimensionId, "dimensionId");
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(dimensions, "dimensions");
            Objects.requireNonNull(mobility, "mobility");
            if (!entityId.equals(identity.entityId())) {
                throw new IllegalArgumentException(
                        "Snapshot identity belongs to a different entity");
            }
            // Rejects a HywState whose flag disagrees with comparing the two owners, for example
            // ownershipConsistent true while the identity owner is A and the effective owner is
            // null.
            if (hyw.ownershipConsistent() != Objects.equals(identity.ownerId(),
                    hyw.effectiveOwnerId())) {
                throw new IllegalArgumentException(
                        "Ownership consistency does not match effective owner");
            }
            // Reassigning the parameters stores sorted, unmodifiable copies, so later changes to
            // the caller's maps do not reach the snapshot.
            equipment = immutableSorted(equipment);
            attributes = immutableSorted(attributes);
        }
    }

    /**
     * effectiveOwnerId is null when the bridge reports no owner; relationIdentityKind holds the
     * enum constant name taken from the inspection.
     */
    public record HywState(@Nullable UUID effectiveOwnerId,
            boolean ownershipConsistent, boolean nativeCombatEntity,
            boolean nativeCombatSupport, boolean relationMarkerAvailable,
            boolean hasRelationMarker, String relationIdentityKind) {
        public HywState {
            Objects.requireNonNull(relationIdentityKind, "relationIdentityKind");
        }
    }

    public record Position(double x, double y, double z) {
    }

    public record Dimensions(float width, float height) {
    }

    public record Mobility(String navigationClass, String moveControlClass,
            boolean noAi, boolean passenger, boolean vehicle) {
        public Mobility {
            Objects.requireNonNull(navigationClass, "navigationClass");
            Objects.requireNonNull(moveControlClass, "moveControlClass");
        }
    }

    public record ItemSnapshot(String itemId, int count, String stackSnbt) {
        public ItemSnapshot {
            Objects.requireNonNull(itemId, "itemId");
            Objects.requireNonNull(stackSnbt, "stackSnbt");
        }
    }

    /**
     * range is null for any attribute that is not a RangedAttribute.
     */
    public record AttributeSnapshot(String descriptionId, double baseValue,
            double currentValue, boolean clientSyncable,
            @Nullable AttributeRange range) {
        public AttributeSnapshot {
            Objects.requireNonNull(descriptionId, "descriptionId");
        }
    }

    public record AttributeRange(double minimum, double maximum) {
    }
}
