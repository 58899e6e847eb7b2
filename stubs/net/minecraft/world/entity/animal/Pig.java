// Stand-in for Minecraft's Pig (not the real class).
package net.minecraft.world.entity.animal;

public class Pig {
}
