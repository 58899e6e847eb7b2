// Stand-in for Minecraft's IronGolem (not the real class).
package net.minecraft.world.entity.animal;

public class IronGolem {
}
