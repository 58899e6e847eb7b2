// Stand-in for Minecraft's CrossbowAttackMob (not the real class): a ranged mob that charges a crossbow.
package net.minecraft.world.entity.monster;

public interface CrossbowAttackMob extends RangedAttackMob {
    void m_6136_(boolean charging);
}
