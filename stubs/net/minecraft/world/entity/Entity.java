// Stand-in for Minecraft's Entity (not the real class).
package net.minecraft.world.entity;

public abstract class Entity {
    public static class MoveFunction {
    }
    public static class RemovalReason {
    }
}
