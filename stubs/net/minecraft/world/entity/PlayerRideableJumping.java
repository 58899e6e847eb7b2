// Stand-in for Minecraft's PlayerRideableJumping (not the real class).
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
}
