// Stand-in for Minecraft's Cat (not the real class).
package net.minecraft.world.entity.animal;

public class Cat {
}
