// Stand-in for Minecraft's TamableAnimal (not the real class).
package net.minecraft.world.entity;

public abstract class TamableAnimal extends AgeableMob implements OwnableEntity {
}
