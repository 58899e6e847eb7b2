// Stand-in for Minecraft's Brain (not the real class): the memories of a living entity, by memory type.
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    /**
     * Values never expire in this stub, unlike Minecraft's Brain, which stores expirable values
     * with a time to live.
     */
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        for (MemoryModuleType<?> type : memoryTypes) memories.put(type, Optional.empty());
    }

    public <U> void m_21936_(MemoryModuleType<U> type) {
        if (memories.containsKey(type)) memories.put(type, Optional.empty());
    }

    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        if (memories.containsKey(type)) memories.put(type, Optional.ofNullable(value));
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        if (value == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return (Optional<U>) value;
    }

    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        if (value == null) return false;
        return status == MemoryStatus.REGISTERED
                || status == MemoryStatus.VALUE_PRESENT && value.isPresent()
                || status == MemoryStatus.VALUE_ABSENT && value.isEmpty();
    }
}
