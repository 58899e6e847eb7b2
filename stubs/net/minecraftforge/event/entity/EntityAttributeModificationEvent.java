// Stand-in for Forge's EntityAttributeModificationEvent (not the real class): adds attributes to registered types.
package net.minecraftforge.event.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityAttributeModificationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> additions;
    private final List<EntityType<? extends LivingEntity>> types;

    // Each type's additions go into the map, attribute to base value.
    @SuppressWarnings("unchecked")
    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> additions) {
        this.additions = additions;
        this.types = ForgeRegistries.ENTITY_TYPES.getValues().stream().filter(DefaultAttributes::m_22301_)
                .<EntityType<? extends LivingEntity>>map(type -> (EntityType<? extends LivingEntity>) type).toList();
    }

    public void add(EntityType<? extends LivingEntity> type, Attribute attribute, double value) {
        additions.computeIfAbsent(type, ignored -> new HashMap<>()).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> type, Attribute attribute) {
        add(type, attribute, attribute.m_22082_());
    }

    public boolean has(EntityType<? extends LivingEntity> type, Attribute attribute) {
        AttributeSupplier defaults = DefaultAttributes.m_22297_(type);
        return defaults != null && defaults.m_22258_(attribute)
                || additions.getOrDefault(type, Map.of()).containsKey(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return types;
    }
}
