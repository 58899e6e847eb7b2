// Stand-in for Minecraft's Dolphin (not the real class).
package net.minecraft.world.entity.animal;

public class Dolphin {
}
