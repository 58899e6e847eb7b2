// Stand-in for Minecraft's AvoidEntityGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal {
}
