// Stand-in for Minecraft's Vex (not the real class).
package net.minecraft.world.entity.monster;

public class Vex {
}
