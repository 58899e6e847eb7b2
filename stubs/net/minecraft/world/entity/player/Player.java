// Stand-in for Minecraft's Player (not the real class).
package net.minecraft.world.entity.player;

public class Player {
}
