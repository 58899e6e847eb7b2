// Stand-in for Minecraft's AttributeMap (not the real class): an entity's live attribute instances.
package net.minecraft.world.entity.ai.attributes;

import com.google.common.collect.Multimap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }


    public Collection<AttributeInstance> m_22170_() {
        return attributes.values().stream().filter(instance -> instance.m_22099_().m_22086_()).toList();
    }

    public AttributeInstance m_22146_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            // The callback does nothing here, so changes are never queued for syncing; Minecraft
            // passes one that marks the instance dirty.
            instance = supplier.m_22250_(changed -> { }, attribute);
            if (instance != null) attributes.put(attribute, instance);
        }
        return instance;
    }

    public boolean m_22171_(Attribute attribute) {
        return attributes.get(attribute) != null || supplier.m_22258_(attribute);
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.m_22135_() : supplier.m_22245_(attribute);
    }

    public double m_22185_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.m_22115_() : supplier.m_22253_(attribute);
    }

    public void m_22161_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.asMap().forEach((attribute, list) -> {
            AttributeInstance instance = attributes.get(attribute);
            if (instance != null) list.forEach(instance::m_22130_);
        });
    }

    public void m_22178_(Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = m_22146_(attribute);
            if (instance != null) {
                instance.m_22130_(modifier);
                instance.m_22118_(modifier);
            }
        });
    }

    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.m_22136_());
        return list;
    }

    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
            // Unknown names are skipped silently here; Minecraft logs a warning for each.
            Attribute attribute = id == null ? null : ForgeRegistries.ATTRIBUTES.getValue(id);
            AttributeInstance instance = attribute == null ? null : m_22146_(attribute);
            if (instance != null) instance.m_22113_(tag);
        }
    }
}
