// Stand-in for Minecraft's CatVariant (not the real class).
package net.minecraft.world.entity.animal;

public class CatVariant {
}
