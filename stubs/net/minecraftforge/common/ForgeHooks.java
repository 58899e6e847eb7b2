// Stand-in for Forge's ForgeHooks (not the real class): the attributes mods give entity types; also a mixin target.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ForgeHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new HashMap<>();

    private ForgeHooks() {
    }

    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        return Collections.unmodifiableMap(FORGE_ATTRIBUTES);
    }

    // The loader calls this once the registries are filled: every mod creates its types' attributes, then every
    // mod may add attributes to any registered type.
    public static void initAttributes(IEventBus... modBuses) {
        for (IEventBus bus : modBuses) {
            bus.post(new EntityAttributeCreationEvent(FORGE_ATTRIBUTES));
        }
        Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> additions = new HashMap<>();
        for (IEventBus bus : modBuses) {
            bus.post(new EntityAttributeModificationEvent(additions));
        }
        additions.forEach((type, added) -> {
            AttributeSupplier defaults = DefaultAttributes.m_22297_(type);
            AttributeSupplier.Builder builder = defaults != null
                    ? new AttributeSupplier.Builder(defaults) : new AttributeSupplier.Builder();
            added.forEach(builder::m_22268_);
            FORGE_ATTRIBUTES.put(type, builder.m_22265_());
        });
    }
}
