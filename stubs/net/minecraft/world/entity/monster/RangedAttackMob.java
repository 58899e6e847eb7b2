// Stand-in for Minecraft's RangedAttackMob (not the real class).
package net.minecraft.world.entity.monster;

public class RangedAttackMob {
}
