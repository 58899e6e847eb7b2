// Stand-in for Minecraft's EnumProperty (not the real class): a state property over an enum's constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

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

    @Override
    public String m_6940_(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> m_6215_(String text) {
        return values.stream().filter(value -> m_6940_(value).equals(text)).findFirst();
    }
}
