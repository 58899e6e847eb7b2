// Stand-in for Minecraft's MemoryAccessor (not the real class).
package net.minecraft.world.entity.ai.behavior.declarative;

public class MemoryAccessor {
}
