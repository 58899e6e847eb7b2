// Stand-in for Minecraft's FrogVariant (not the real class).
package net.minecraft.world.entity.animal;

public class FrogVariant {
}
