// Stand-in for Minecraft's SmoothSwimmingMoveControl (not the real class).
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingMoveControl {
}
