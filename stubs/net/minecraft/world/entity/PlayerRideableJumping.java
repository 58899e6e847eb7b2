// Stand-in for Minecraft's PlayerRideableJumping (not the real class): a marker the mod tests with instanceof.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
}
