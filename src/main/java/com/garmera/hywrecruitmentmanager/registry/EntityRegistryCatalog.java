/*
 * Builds an immutable Snapshot of three Forge registries (attributes, entity types and items),
 * keyed by registry id and ordered by the id's string form. capture walks the attribute registry
 * first, because the attribute map it fills is then the lookup table attributeDefaults scans for
 * each entity type's default values. Each EntityEntry can classify itself through candidateStatus,
 * and Snapshot.recruitmentCandidates keeps only entries that reach REQUIRES_MOB_VALIDATION. Every
 * map passes through immutableSorted, which rejects null keys and values and returns an
 * unmodifiable, id-sorted copy.
 */
package com.garmera.hywrecruitmentmanager.registry;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Immutable, id-sorted view of the entity type, item and attribute registries.
 */
public final class EntityRegistryCatalog {
    private EntityRegistryCatalog() {
    }

    /**
     * Holds the three EntityDimensions fields copied in capture, f_20377_, f_20378_ and f_20379_,
     * in that order.
     */
    public record Dimensions(float width, float height, boolean fixed) {
    }

    /**
     * Result of EntityEntry.candidateStatus; the four statuses other than REQUIRES_MOB_VALIDATION
     * each name the first check that excluded the entry.
     */
    public enum CandidateStatus {
        REQUIRES_MOB_VALIDATION,
        PLAYER,
        ARMOR_STAND,
        NO_DEFAULT_ATTRIBUTES,
        NOT_SUMMONABLE;

        /**
         * These ids are checked before any attribute or summon flag, so these two types get their
         * own status even when their other flags would pass.
         */
        private static final ResourceLocation PLAYER_ID =
                new ResourceLocation("minecraft", "player");
        private static final ResourceLocation ARMOR_STAND_ID =
                new ResourceLocation("minecraft", "armor_stand");
    }

    /**
     * defaultAttributes maps attribute id to the value the entity's supplier gives; capture leaves
     * it empty when hasDefaultAttributes is false, because it then passes a null supplier.
     */
    public record EntityEntry(
            ResourceLocation id,
            String descriptionId,
            String category,
            Dimensions dimensions,
            boolean summonable,
            boolean serializable,
            boolean hasDefaultAttributes,
            Map<ResourceLocation, Double> defaultAttributes) {
        public EntityEntry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(descriptionId, "descriptionId");
            Objects.requireNonNull(category, "category");
            Objects.requireNonNull(dimensions, "dimensions");
            // Copies and re-sorts the map, so entries built outside capture get the same order and
            // null checks; a null map throws NullPointerException from immutableSorted.
            defaultAttributes = immutableSorted(defaultAttributes);
        }

        /**
         * Checks run in a fixed order and the first match wins: an entry with id minecraft:player
         * that also lacks default attributes reports PLAYER, not NO_DEFAULT_ATTRIBUTES.
         */
        public CandidateStatus candidateStatus() {
            if (id.equals(CandidateStatus.PLAYER_ID)) {
                return CandidateStatus.PLAYER;
            }
            if (id.equals(CandidateStatus.ARMOR_STAND_ID)) {
                return CandidateStatus.ARMOR_STAND;
            }
            if (!hasDefaultAttributes) {
                return CandidateStatus.NO_DEFAULT_ATTRIBUTES;
            }
            if (!summonable) {
                return CandidateStatus.NOT_SUMMONABLE;
            }
            return CandidateStatus.REQUIRES_MOB_VALIDATION;
        }
    }

    public record ItemEntry(ResourceLocation id, String descriptionId) {
        public ItemEntry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(descriptionId, "descriptionId");
        }
    }

    /**
     * Bounds read from a RangedAttribute; AttributeEntry holds null here for any other Attribute
     * type.
     */
    public record AttributeRange(double minimum, double maximum) {
    }

    public record AttributeEntry(
            ResourceLocation id,
            String descriptionId,
            double defaultValue,
            boolean clientSyncable,
            @Nullable AttributeRange range) {
        public AttributeEntry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(descriptionId, "descriptionId");
        }
    }

    /**
     * The compact constructor copies each input through immutableSorted, so later changes to the
     * maps passed in do not show through.
     */
    public record Snapshot(
            Map<ResourceLocation, EntityEntry> entities,
            Map<ResourceLocation, ItemEntry> items,
            Map<ResourceLocation, AttributeEntry> attributes) {
        public Snapshot {
            entities = immutableSorted(entities);
            items = immutableSorted(items);
            attributes = immutableSorted(attributes);
        }

        public static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), Map.of());
        }

        /**
         * Keeps id order, because the stream runs over the sorted map's values; Stream.toList
         * returns an unmodifiable list.
         */
        public List<EntityEntry> recruitmentCandidates() {
            return entities.values().stream()
                    .filter(entity ->
                            entity.candidateStatus() == CandidateStatus.REQUIRES_MOB_VALIDATION)
                    .toList();
        }
    }

    /**
     * The attribute loop must come first: registeredAttributes is scanned by attributeDefaults for
     * every entity type, so running the entity loop earlier would leave every defaults map empty.
     */
    public static Snapshot capture() {
        Map<ResourceLocation, Attribute> registeredAttributes = new LinkedHashMap<>();
        Map<ResourceLocation, AttributeEntry> attributes = new LinkedHashMap<>();
        for (Map.Entry<ResourceKey<Attribute>, Attribute> entry :
                ForgeRegistries.ATTRIBUTES.getEntries()) {
            ResourceLocation id = entry.getKey().m_135782_();
            registeredAttributes.put(id, entry.getValue());
            attributes.put(id, describeAttribute(id, entry.getValue()));
        }

        Map<ResourceLocation, EntityEntry> entities = new LinkedHashMap<>();
        for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> entry :
                ForgeRegistries.ENTITY_TYPES.getEntries()) {
            ResourceLocation id = entry.getKey().m_135782_();
            EntityType<?> type = entry.getValue();
            boolean hasSupplier = DefaultAttributes.m_22301_(type);
            // The supplier is fetched only when the DefaultAttributes.m_22301_ check is true;
            // otherwise null is passed on and attributeDefaults returns an empty map.
            AttributeSupplier supplier = hasSupplier ? attributeSupplier(type) : null;
            EntityDimensions dimensions = type.m_20680_();
            // Arguments follow the record's component order, with m_20654_ filling summonable and
            // m_20584_ filling serializable.
            entities.put(id, new EntityEntry(
                    id,
                    type.m_20675_(),
                    type.m_20674_().m_21607_(),
                    new Dimensions(
                            dimensions.f_20377_,
                            dimensions.f_20378_,
                            dimensions.f_20379_),
                    type.m_20654_(),
                    type.m_20584_(),
                    hasSupplier,
                    attributeDefaults(registeredAttributes, supplier)));
        }

        Map<ResourceLocation, ItemEntry> items = new LinkedHashMap<>();
        for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
            ResourceLocation id = entry.getKey().m_135782_();
            items.put(id, new ItemEntry(id, entry.getValue().m_5524_()));
        }
        // The Snapshot constructor sorts all three maps, so registry iteration order has no effect
        // on the result.
        return new Snapshot(entities, items, attributes);
    }

    private static AttributeSupplier attributeSupplier(EntityType<?> type) {
        return DefaultAttributes.m_22297_(type);
    }

    /**
     * Keeps, for each registered attribute, the value m_22253_ returns, but only when m_22258_ is
     * true for it; a null supplier yields an empty map, and the result is sorted by id whatever
     * the input order.
     */
    static Map<ResourceLocation, Double> attributeDefaults(
            Map<ResourceLocation, Attribute> registeredAttributes,
            AttributeSupplier supplier) {
        Map<ResourceLocation, Double> defaults = new LinkedHashMap<>();
        if (supplier != null) {
            registeredAttributes.forEach((id, attribute) -> {
                // Only attributes the supplier actually defines are recorded.
                if (supplier.m_22258_(attribute)) {
                    defaults.put(id, supplier.m_22253_(attribute));
                }
            });
        }
        return immutableSorted(defaults);
    }

    /**
     * Range bounds come from m_147361_ and m_147362_ only for a RangedAttribute; the other three
     * calls fill descriptionId, defaultValue and clientSyncable in that order.
     */
    static AttributeEntry describeAttribute(ResourceLocation id, Attribute attribute) {
        AttributeRange range = attribute instanceof RangedAttribute ranged
                ? new AttributeRange(ranged.m_147361_(), ranged.m_147362_())
                : null;
        return new AttributeEntry(
                id,
                attribute.m_22087_(),
                attribute.m_22082_(),
                attribute.m_22086_(),
                range);
    }

    /**
     * Sorts by ResourceLocation.toString, so namespace and path compare as one string:
     * minecraft:zombie sorts before mymod:archer because 'i' comes before 'y'. A null key or value
     * throws NullPointerException naming "registry id" or "registry value".
     */
    private static <V> Map<ResourceLocation, V> immutableSorted(Map<ResourceLocation, V> source) {
        Objects.requireNonNull(source, "source");
        Map<ResourceLocation, V> result = new LinkedHashMap<>();
        source.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> result.put(
                        Objects.requireNonNull(entry.getKey(), "registry id"),
                        Objects.requireNonNull(entry.getValue(), "registry value")));
        return Collections.unmodifiableMap(result);
    }
}
