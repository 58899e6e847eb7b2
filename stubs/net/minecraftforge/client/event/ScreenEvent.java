// Stand-in for Forge's ScreenEvent (not the real class).
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post<T, U> {
        }
    }
}
