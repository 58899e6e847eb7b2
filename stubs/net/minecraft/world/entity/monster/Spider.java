// Stand-in for Minecraft's Spider (not the real class).
package net.minecraft.world.entity.monster;

public class Spider {
}
