// Stand-in for Minecraft's ProjectileWeaponItem (not the real class).
package net.minecraft.world.item;

public class ProjectileWeaponItem {
}
