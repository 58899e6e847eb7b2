// Stand-in for Minecraft's OwnableEntity (not the real class).
package net.minecraft.world.entity;

public interface OwnableEntity {
}
