// Stand-in for Minecraft's ItemBasedSteering (not the real class).
package net.minecraft.world.entity;

public class ItemBasedSteering {
}
