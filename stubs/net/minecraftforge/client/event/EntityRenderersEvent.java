// Stand-in for Forge's EntityRenderersEvent (not the real class).
package net.minecraftforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterRenderers {
    }
}
