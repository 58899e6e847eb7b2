// Stand-in for Minecraft's Saddleable (not the real class).
package net.minecraft.world.entity;

public interface Saddleable {
}
