// Stand-in for Minecraft's MoveControl (not the real class).
package net.minecraft.world.entity.ai.control;

public class MoveControl {
    public static class Operation {
    }
}
