// Stand-in for Forge's PlayLevelSoundEvent (not the real class).
package net.minecraftforge.event;

public class PlayLevelSoundEvent {
    public static class AtEntity {
    }
    public static class AtPosition {
    }
}
