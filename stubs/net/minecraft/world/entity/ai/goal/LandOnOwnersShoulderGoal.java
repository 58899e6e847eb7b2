// Stand-in for Minecraft's LandOnOwnersShoulderGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class LandOnOwnersShoulderGoal {
}
