// Stand-in for Forge's EntityAttributeCreationEvent (not the real class): mods give their entity types attributes.
package net.minecraftforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes;

    public EntityAttributeCreationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes) {
        this.attributes = attributes;
    }

    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        // Only earlier puts in this event count as duplicates here; Forge checks DefaultAttributes
        // instead.
        if (attributes.putIfAbsent(type, supplier) != null) {
            throw new IllegalStateException("Duplicate attributes for entity type " + type);
        }
    }
}
