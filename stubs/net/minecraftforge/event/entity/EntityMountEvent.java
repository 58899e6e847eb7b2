// Stand-in for Forge's EntityMountEvent (not the real class).
package net.minecraftforge.event.entity;

public class EntityMountEvent {
}
