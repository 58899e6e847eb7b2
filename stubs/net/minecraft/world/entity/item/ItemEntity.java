// Stand-in for Minecraft's ItemEntity (not the real class).
package net.minecraft.world.entity.item;

public class ItemEntity {
}
