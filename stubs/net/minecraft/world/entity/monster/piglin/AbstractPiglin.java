// Stand-in for Minecraft's AbstractPiglin (not the real class).
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin {
}
