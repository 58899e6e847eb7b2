// Stand-in for Minecraft's PolarBear (not the real class).
package net.minecraft.world.entity.animal;

public class PolarBear {
}
