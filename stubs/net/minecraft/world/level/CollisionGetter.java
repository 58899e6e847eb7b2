// Stand-in for Minecraft's CollisionGetter (not the real class).
package net.minecraft.world.level;

public class CollisionGetter {
}
