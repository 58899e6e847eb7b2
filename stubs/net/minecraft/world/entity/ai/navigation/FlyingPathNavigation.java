// Stand-in for Minecraft's FlyingPathNavigation (not the real class).
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
