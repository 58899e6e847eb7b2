// Stand-in for Minecraft's PrimaryLevelData (not the real class).
package net.minecraft.world.level.storage;

public class PrimaryLevelData {
}
