// Stand-in for Minecraft's StateHolder (not the real class): an owner plus fixed values for its properties.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final Map<Property<?>, Comparable<?>> values;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    // The state of the same owner with these property values.
    protected abstract S withValues(Map<Property<?>, Comparable<?>> values);

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_);
        }
        // Each call builds a new state object, equal by value to any other with the same owner and
        // values; Minecraft instead returns a shared precomputed state (this when the value is
        // unchanged), so its states are compared by identity and it does not override equals.
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return withValues(changed);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof StateHolder<?, ?> state && state.getClass() == getClass()
                && f_61112_ == state.f_61112_ && values.equals(state.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(f_61112_), values);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.valueOf(f_61112_));
        if (!values.isEmpty()) {
            out.append('[');
            values.forEach((property, value) -> out.append(property.m_61708_()).append('=').append(value).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }
}
