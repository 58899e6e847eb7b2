// Stand-in for Minecraft's AbstractIllager (not the real class).
package net.minecraft.world.entity.monster;

public class AbstractIllager {
}
