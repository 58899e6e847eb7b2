// Stand-in for Minecraft's AttributeSupplier (not the real class): the attributes and base values an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    private AttributeInstance getAttributeInstance(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance;
    }

    public double m_22245_(Attribute attribute) {
        return getAttributeInstance(attribute).m_22135_();
    }

    public double m_22253_(Attribute attribute) {
        return getAttributeInstance(attribute).m_22115_();
    }

    public AttributeInstance m_22250_(Consumer<AttributeInstance> onDirty, Attribute attribute) {
        AttributeInstance prototype = instances.get(attribute);
        if (prototype == null) return null;
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.m_22102_(prototype);
        return instance;
    }

    public boolean m_22258_(Attribute attribute) {
        return instances.containsKey(attribute);
    }

    public static AttributeSupplier.Builder m_22244_() {
        return new AttributeSupplier.Builder();
    }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new HashMap<>();

        public Builder() {
        }

        public Builder(AttributeSupplier supplier) {
            builder.putAll(supplier.instances);
        }

        private AttributeInstance create(Attribute attribute) {
            // Later changes to these prototypes are not rejected here; Minecraft freezes them when
            // the supplier is built and throws on change.
            AttributeInstance instance = new AttributeInstance(attribute, ignored -> { });
            builder.put(attribute, instance);
            return instance;
        }

        public AttributeSupplier.Builder m_22266_(Attribute attribute) {
            create(attribute);
            return this;
        }

        public AttributeSupplier.Builder m_22268_(Attribute attribute, double value) {
            create(attribute).m_22100_(value);
            return this;
        }

        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(builder);
        }
    }
}
