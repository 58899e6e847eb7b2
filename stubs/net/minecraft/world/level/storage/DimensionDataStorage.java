// Stand-in for Minecraft's DimensionDataStorage (not the real class).
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
