// Stand-in for Minecraft's WrappedGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
}
