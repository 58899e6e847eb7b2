// Stand-in for Minecraft's RestrictSunGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class RestrictSunGoal {
}
