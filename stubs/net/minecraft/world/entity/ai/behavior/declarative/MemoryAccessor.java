// Stand-in for Minecraft's MemoryAccessor (not the real class): reads and writes one memory of a brain.
package net.minecraft.world.entity.ai.behavior.declarative;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public final class MemoryAccessor<F, Value> {
    private final Brain<?> brain;
    private final MemoryModuleType<Value> memoryType;

    public MemoryAccessor(Brain<?> brain, MemoryModuleType<Value> memoryType) {
        this.brain = brain;
        this.memoryType = memoryType;
    }

    public void m_257971_() {
        brain.m_21936_(memoryType);
    }
}
