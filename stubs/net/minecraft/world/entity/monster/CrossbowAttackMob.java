// Stand-in for Minecraft's CrossbowAttackMob (not the real class).
package net.minecraft.world.entity.monster;

public class CrossbowAttackMob {
}
