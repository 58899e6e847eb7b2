// Stand-in for Minecraft's AttributeModifier (not the real class): id, name, amount, operation.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final AttributeModifier.Operation operation;

    public AttributeModifier(String name, double amount, AttributeModifier.Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    public AttributeModifier(UUID id, String name, double amount, AttributeModifier.Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID m_22209_() {
        return id;
    }

    public AttributeModifier.Operation m_22217_() {
        return operation;
    }

    public double m_22218_() {
        return amount;
    }

    public CompoundTag m_22219_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", name);
        tag.m_128347_("Amount", amount);
        tag.m_128405_("Operation", operation.m_22235_());
        tag.m_128362_("UUID", id);
        return tag;
    }

    public static AttributeModifier m_22212_(CompoundTag tag) {
        try {
            return new AttributeModifier(tag.m_128342_("UUID"), tag.m_128461_("Name"), tag.m_128459_("Amount"),
                    AttributeModifier.Operation.m_22236_(tag.m_128451_("Operation")));
        } catch (RuntimeException e) {
            // Failures give null here without the warning Minecraft logs.
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AttributeModifier modifier && id.equals(modifier.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}";
    }

    public enum Operation {
        ADDITION(0),
        MULTIPLY_BASE(1),
        MULTIPLY_TOTAL(2);

        private final int value;

        Operation(int value) {
            this.value = value;
        }

        public int m_22235_() {
            return value;
        }

        public static AttributeModifier.Operation m_22236_(int value) {
            for (AttributeModifier.Operation operation : values()) {
                if (operation.value == value) return operation;
            }
            throw new IllegalArgumentException("No operation with value " + value);
        }
    }
}
