// Stand-in for Minecraft's Enemy (not the real class).
package net.minecraft.world.entity.monster;

public class Enemy {
}
