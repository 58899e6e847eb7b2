// Stand-in for Minecraft's MappedRegistry (not the real class): an in-memory registry in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T>, HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Nothing here freezes the registry, so registering always succeeds unless the key is a
     * duplicate. The game's MappedRegistry throws once it has been frozen.
     */
    public Holder.Reference<T> register(ResourceKey<T> valueKey, T value) {
        if (byLocation.containsKey(valueKey.m_135782_())) {
            throw new IllegalStateException("Adding duplicate key '" + valueKey + "' to registry");
        }
        Holder.Reference<T> holder = new Holder.Reference<>(valueKey, value);
        byLocation.put(valueKey.m_135782_(), holder);
        byValue.put(value, holder);
        return holder;
    }

    // The holder of a registered value, if it is registered here.
    public Optional<Holder.Reference<T>> holder(T value) {
        return Optional.ofNullable(byValue.get(value));
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override
    public Optional<ResourceKey<T>> m_7854_(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_);
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public T m_6246_(ResourceKey<T> valueKey) {
        return valueKey == null ? null : m_7745_(valueKey.m_135782_());
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> valueKey) {
        return Optional.ofNullable(byLocation.get(valueKey.m_135782_()));
    }

    @Override
    public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> valueKey) {
        return m_203636_(valueKey);
    }

    @Override
    public HolderLookup.RegistryLookup<T> m_255303_() {
        return this;
    }

    @Override
    public Iterator<T> iterator() {
        return byLocation.values().stream().map(Holder.Reference::m_203334_).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
