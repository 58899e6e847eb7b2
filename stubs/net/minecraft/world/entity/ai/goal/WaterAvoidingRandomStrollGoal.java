// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal {
}
