// Stand-in for Minecraft's MeleeAttackGoal (not the real class).
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal {
}
