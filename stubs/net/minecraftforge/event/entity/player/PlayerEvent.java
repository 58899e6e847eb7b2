// Stand-in for Forge's PlayerEvent (not the real class).
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
    public static class Clone {
    }
    public static class PlayerChangedDimensionEvent {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
    public static class PlayerRespawnEvent {
    }
    public static class StartTracking {
    }
}
