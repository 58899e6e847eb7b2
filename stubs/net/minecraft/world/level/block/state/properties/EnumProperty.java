// Stand-in for Minecraft's EnumProperty (not the real class): a state property over an enum's constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> valueClass, Collection<T> values) {
        super(name, valueClass);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> valueClass) {
        return new EnumProperty<>(name, valueClass, Arrays.asList(valueClass.getEnumConstants()));
    }

    @Override
    public Collection<T> m_6908_() {
        return values;
    }
}
