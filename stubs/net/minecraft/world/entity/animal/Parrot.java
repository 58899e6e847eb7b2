// Stand-in for Minecraft's Parrot (not the real class).
package net.minecraft.world.entity.animal;

public class Parrot {
}
