// Stand-in for Minecraft's RandomStrollGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal {
}
