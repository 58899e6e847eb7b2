// Stand-in for Minecraft's VoxelShape (not the real class).
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
