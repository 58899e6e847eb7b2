// Stand-in for Minecraft's LookControl (not the real class).
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
