// Stand-in for Minecraft's GoalSelector (not the real class).
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}
