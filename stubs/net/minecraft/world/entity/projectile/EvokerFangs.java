// Stand-in for Minecraft's EvokerFangs (not the real class).
package net.minecraft.world.entity.projectile;

public class EvokerFangs {
}
