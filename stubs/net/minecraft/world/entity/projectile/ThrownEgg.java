// Stand-in for Minecraft's ThrownEgg (not the real class).
package net.minecraft.world.entity.projectile;

public class ThrownEgg {
}
