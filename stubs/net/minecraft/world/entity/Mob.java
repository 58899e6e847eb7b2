// Stand-in for Minecraft's Mob (not the real class).
package net.minecraft.world.entity;

public class Mob {
}
