// Stand-in for Minecraft's RangedCrossbowAttackGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class RangedCrossbowAttackGoal {
}
