// Stand-in for Minecraft's LevelResource (not the real class).
package net.minecraft.world.level.storage;

public class LevelResource {
}
