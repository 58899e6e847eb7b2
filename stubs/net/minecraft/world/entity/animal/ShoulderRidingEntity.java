// Stand-in for Minecraft's ShoulderRidingEntity (not the real class).
package net.minecraft.world.entity.animal;

public class ShoulderRidingEntity {
}
