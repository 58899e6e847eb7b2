// Stand-in for Minecraft's RunAroundLikeCrazyGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class RunAroundLikeCrazyGoal {
}
