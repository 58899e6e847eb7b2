// Stand-in for Forge's RenderLivingEvent (not the real class).
package net.minecraftforge.client.event;

public class RenderLivingEvent {
    public static class Post<T, U> {
    }
}
