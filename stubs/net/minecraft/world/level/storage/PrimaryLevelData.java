// Stand-in for Minecraft's PrimaryLevelData (not the real class): a world's saved settings; here, its difficulty.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public class PrimaryLevelData {
    private final Difficulty difficulty = Difficulty.NORMAL;

    public Difficulty m_5462_() {
        return difficulty;
    }
}
