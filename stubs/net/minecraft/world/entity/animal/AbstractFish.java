// Stand-in for Minecraft's AbstractFish (not the real class).
package net.minecraft.world.entity.animal;

public class AbstractFish {
}
