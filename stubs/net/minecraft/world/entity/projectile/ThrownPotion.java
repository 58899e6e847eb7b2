// Stand-in for Minecraft's ThrownPotion (not the real class).
package net.minecraft.world.entity.projectile;

public class ThrownPotion {
}
