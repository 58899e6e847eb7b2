// Stand-in for Minecraft's WitherBoss (not the real class).
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
