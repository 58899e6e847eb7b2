// Stand-in for Minecraft's RangedAttribute (not the real class): an attribute clamped to [min, max].
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        if (minValue > maxValue) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        if (defaultValue < minValue) throw new IllegalArgumentException("Default value cannot be lower than minimum value!");
        if (defaultValue > maxValue) throw new IllegalArgumentException("Default value cannot be bigger than maximum value!");
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double m_147361_() {
        return minValue;
    }

    public double m_147362_() {
        return maxValue;
    }

    @Override
    public double m_6740_(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
