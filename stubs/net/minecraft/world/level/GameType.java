// Stand-in for Minecraft's GameType (not the real class): the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public boolean m_46408_() {
        return this == CREATIVE;
    }

    public boolean m_46407_() {
        return this == SURVIVAL || this == ADVENTURE;
    }
}
