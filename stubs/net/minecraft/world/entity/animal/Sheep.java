// Stand-in for Minecraft's Sheep (not the real class).
package net.minecraft.world.entity.animal;

public class Sheep {
}
