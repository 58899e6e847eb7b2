// Stand-in for Minecraft's RangedAttackGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class RangedAttackGoal {
}
