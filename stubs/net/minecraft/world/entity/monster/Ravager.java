// Stand-in for Minecraft's Ravager (not the real class).
package net.minecraft.world.entity.monster;

public class Ravager {
}
