// Stand-in for Minecraft's SpawnGroupData (not the real class): data shared by the mobs of one spawn group.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
