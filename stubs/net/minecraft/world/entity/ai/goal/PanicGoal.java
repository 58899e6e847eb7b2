// Stand-in for Minecraft's PanicGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class PanicGoal {
}
