// Stand-in for Minecraft's Guardian (not the real class).
package net.minecraft.world.entity.monster;

public class Guardian {
}
