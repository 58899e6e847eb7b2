// Stand-in for Minecraft's RangedBowAttackGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class RangedBowAttackGoal {
}
