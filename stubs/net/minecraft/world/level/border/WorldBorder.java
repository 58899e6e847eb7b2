// Stand-in for Minecraft's WorldBorder (not the real class).
package net.minecraft.world.level.border;

public class WorldBorder {
}
