// Stand-in for Minecraft's SnowGolem (not the real class).
package net.minecraft.world.entity.animal;

public class SnowGolem {
}
