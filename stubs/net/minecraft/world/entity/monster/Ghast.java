// Stand-in for Minecraft's Ghast (not the real class).
package net.minecraft.world.entity.monster;

public class Ghast {
}
