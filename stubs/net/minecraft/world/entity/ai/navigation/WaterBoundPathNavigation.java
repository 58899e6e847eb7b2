// Stand-in for Minecraft's WaterBoundPathNavigation (not the real class).
package net.minecraft.world.entity.ai.navigation;

public class WaterBoundPathNavigation {
}
