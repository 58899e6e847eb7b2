// Stand-in for Forge's ForgeRegistry (not the real class): insertion-ordered maps from names to objects and back.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> registryKey;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Supplier<? extends Registry<V>> game;

    public ForgeRegistry(String name, String defaultKey) {
        this(name, defaultKey, null);
    }

    /** game: the game's own registry of this kind, which this one is: what is registered here is named there too. */
    public ForgeRegistry(String name, String defaultKey, Supplier<? extends Registry<V>> game) {
        this.registryKey = ResourceKey.m_135788_(new ResourceLocation(name));
        this.defaultKey = defaultKey == null ? null : new ResourceLocation(defaultKey);
        this.game = game;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return registryKey;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        // A null key or value is not rejected here, unlike Forge, which refuses to register a null
        // value.
        if (byName.containsKey(key) || byValue.containsKey(value)) {
            throw new IllegalArgumentException("Registry " + registryKey.m_135782_() + " already holds " + key
                    + " or its value");
        }
        if (game != null) ((MappedRegistry<V>) game.get()).register(ResourceKey.m_135785_(registryKey, key), value);
        byName.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return byName.containsKey(key);
    }

    // Unknown names give the default entry (air, pig) where the registry has one, else null.
    @Override
    public synchronized V getValue(ResourceLocation key) {
        V value = byName.get(key);
        return value != null || defaultKey == null ? value : byName.get(defaultKey);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation key = byValue.get(value);
        return key != null || defaultKey == null ? key : defaultKey;
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byName.keySet()));
    }

    @Override
    public synchronized Collection<V> getValues() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byName.values()));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        byName.forEach((key, value) -> entries.add(Map.entry(ResourceKey.m_135785_(registryKey, key), value)));
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }
}
