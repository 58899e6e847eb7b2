// Stand-in for Minecraft's FlyingAnimal (not the real class).
package net.minecraft.world.entity.animal;

public class FlyingAnimal {
}
