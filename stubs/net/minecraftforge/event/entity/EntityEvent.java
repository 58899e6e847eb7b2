// Stand-in for Forge's EntityEvent (not the real class).
package net.minecraftforge.event.entity;

public class EntityEvent {
    public static class Size {
    }
}
