// Stand-in for Minecraft's Brain (not the real class).
package net.minecraft.world.entity.ai;

public class Brain {
}
