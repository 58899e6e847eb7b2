// Stand-in for Forge's PlayerInteractEvent (not the real class).
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class EntityInteractSpecific {
    }
}
