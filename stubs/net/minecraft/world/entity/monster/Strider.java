// Stand-in for Minecraft's Strider (not the real class).
package net.minecraft.world.entity.monster;

public class Strider {
}
