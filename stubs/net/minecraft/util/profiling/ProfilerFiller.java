// Stand-in for Minecraft's ProfilerFiller (not the real interface): where timing sections would be reported; nothing is profiled here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
