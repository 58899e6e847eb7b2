// Stand-in for Minecraft's LandRandomPos (not the real class).
package net.minecraft.world.entity.ai.util;

public class LandRandomPos {
}
