// Stand-in for Minecraft's Hoglin (not the real class).
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}
