// Stand-in for Minecraft's CampfireBlock (not the real class).
package net.minecraft.world.level.block;

public class CampfireBlock {
}
