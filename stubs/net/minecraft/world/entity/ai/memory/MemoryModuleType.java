// Stand-in for Minecraft's MemoryModuleType (not the real class).
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<T> {
}
