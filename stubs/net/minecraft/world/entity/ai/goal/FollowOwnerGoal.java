// Stand-in for Minecraft's FollowOwnerGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class FollowOwnerGoal {
}
