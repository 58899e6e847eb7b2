// Stand-in for Forge's RenderGuiEvent (not the real class).
package net.minecraftforge.client.event;

public class RenderGuiEvent {
    public static class Post<T, U> {
    }
}
