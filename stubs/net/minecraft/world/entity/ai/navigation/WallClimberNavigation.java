// Stand-in for Minecraft's WallClimberNavigation (not the real class).
package net.minecraft.world.entity.ai.navigation;

public class WallClimberNavigation {
}
