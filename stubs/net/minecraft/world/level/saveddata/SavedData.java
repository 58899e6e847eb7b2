// Stand-in for Minecraft's SavedData (not the real class).
package net.minecraft.world.level.saveddata;

public class SavedData {
}
