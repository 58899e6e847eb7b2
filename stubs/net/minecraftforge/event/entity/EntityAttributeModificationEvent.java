// Stand-in for Forge's EntityAttributeModificationEvent (not the real class).
package net.minecraftforge.event.entity;

public class EntityAttributeModificationEvent {
}
