// Stand-in for Minecraft's TamableAnimal (not the real class).
package net.minecraft.world.entity;

public class TamableAnimal {
}
