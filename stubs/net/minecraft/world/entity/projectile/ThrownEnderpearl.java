// Stand-in for Minecraft's ThrownEnderpearl (not the real class).
package net.minecraft.world.entity.projectile;

public class ThrownEnderpearl {
}
