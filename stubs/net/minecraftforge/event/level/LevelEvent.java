// Stand-in for Forge's LevelEvent (not the real class).
package net.minecraftforge.event.level;

public class LevelEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
