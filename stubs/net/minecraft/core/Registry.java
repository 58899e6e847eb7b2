// Stand-in for Minecraft's Registry (not the real class): values by id, ids by value.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    ResourceLocation m_7981_(T value);

    Optional<ResourceKey<T>> m_7854_(T value);

    T m_7745_(ResourceLocation id);

    T m_6246_(ResourceKey<T> key);

    default Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(m_7745_(id));
    }

    boolean m_7804_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    HolderLookup.RegistryLookup<T> m_255303_();

    static <V, T extends V> T m_122961_(Registry<V> registry, ResourceLocation id, T value) {
        return m_122965_(registry, ResourceKey.m_135785_(registry.m_123023_(), id), value);
    }

    /**
     * A registry that is not a MappedRegistry fails this cast in this stub, unlike Minecraft,
     * which casts to WritableRegistry and registers with a stable lifecycle.
     */
    @SuppressWarnings("unchecked")
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }
}
