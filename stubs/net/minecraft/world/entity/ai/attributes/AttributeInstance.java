// Stand-in for Minecraft's AttributeInstance (not the real class): base value plus modifiers, value computed on demand.
package net.minecraft.world.entity.ai.attributes;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraftforge.registries.ForgeRegistries;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<AttributeModifier.Operation, Set<AttributeModifier>> modifiersByOperation =
            new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<UUID, AttributeModifier> modifierById = new HashMap<>();
    private final Set<AttributeModifier> permanentModifiers = new HashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
        for (AttributeModifier.Operation operation : AttributeModifier.Operation.values()) {
            modifiersByOperation.put(operation, new LinkedHashSet<>());
        }
    }

    public Attribute m_22099_() {
        return attribute;
    }

    public double m_22115_() {
        return baseValue;
    }

    public void m_22100_(double value) {
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(this);
    }

    public Set<AttributeModifier> m_22122_() {
        return Set.copyOf(modifierById.values());
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifierById.get(id);
    }

    public void m_22118_(AttributeModifier modifier) {
        if (modifierById.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiersByOperation.get(modifier.m_22217_()).add(modifier);
        onDirty.accept(this);
    }

    public void m_22125_(AttributeModifier modifier) {
        m_22118_(modifier);
        permanentModifiers.add(modifier);
    }

    public void m_22130_(AttributeModifier modifier) {
        modifiersByOperation.get(modifier.m_22217_()).remove(modifier);
        modifierById.remove(modifier.m_22209_());
        permanentModifiers.remove(modifier);
        onDirty.accept(this);
    }

    public void m_22120_(UUID id) {
        AttributeModifier modifier = m_22111_(id);
        if (modifier != null) m_22130_(modifier);
    }

    /**
     * This is recomputed on every call here, while the real class caches the value and
     * recalculates it only after a change marks it dirty.
     */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier modifier : modifiersByOperation.get(AttributeModifier.Operation.ADDITION)) {
            base += modifier.m_22218_();
        }
        double value = base;
        for (AttributeModifier modifier : modifiersByOperation.get(AttributeModifier.Operation.MULTIPLY_BASE)) {
            value += base * modifier.m_22218_();
        }
        for (AttributeModifier modifier : modifiersByOperation.get(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            value *= 1.0 + modifier.m_22218_();
        }
        return attribute.m_6740_(value);
    }

    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiersByOperation.values().forEach(Set::clear);
        modifierById.clear();
        permanentModifiers.clear();
        for (AttributeModifier modifier : other.modifierById.values()) {
            modifierById.put(modifier.m_22209_(), modifier);
            modifiersByOperation.get(modifier.m_22217_()).add(modifier);
        }
        permanentModifiers.addAll(other.permanentModifiers);
        onDirty.accept(this);
    }

    public CompoundTag m_22136_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(attribute)));
        tag.m_128347_("Base", baseValue);
        if (!permanentModifiers.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier modifier : permanentModifiers) list.add(modifier.m_22219_());
            tag.m_128365_("Modifiers", list);
        }
        return tag;
    }

    public void m_22113_(CompoundTag tag) {
        baseValue = tag.m_128459_("Base");
        if (tag.m_128425_("Modifiers", 9)) {
            ListTag list = tag.m_128437_("Modifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                AttributeModifier modifier = AttributeModifier.m_22212_(list.m_128728_(i));
                if (modifier == null) continue;
                AttributeModifier old = modifierById.get(modifier.m_22209_());
                if (old != null) m_22130_(old);
                m_22125_(modifier);
            }
        }
        onDirty.accept(this);
    }
}
