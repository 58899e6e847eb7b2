// Stand-in for Minecraft's PathNavigation (not the real class).
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
