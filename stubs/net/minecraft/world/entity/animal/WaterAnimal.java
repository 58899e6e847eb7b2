// Stand-in for Minecraft's WaterAnimal (not the real class).
package net.minecraft.world.entity.animal;

public class WaterAnimal {
}
