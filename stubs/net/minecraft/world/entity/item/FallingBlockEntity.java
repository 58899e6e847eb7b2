// Stand-in for Minecraft's FallingBlockEntity (not the real class).
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
