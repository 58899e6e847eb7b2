// Stand-in for Minecraft's GroundPathNavigation (not the real class).
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
