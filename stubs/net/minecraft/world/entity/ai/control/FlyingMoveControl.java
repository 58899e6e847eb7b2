// Stand-in for Minecraft's FlyingMoveControl (not the real class).
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl {
}
