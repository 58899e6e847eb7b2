// Stand-in for Minecraft's AbstractSkeleton (not the real class).
package net.minecraft.world.entity.monster;

public class AbstractSkeleton {
}
