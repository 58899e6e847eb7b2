// Stand-in for Forge's EntityMobGriefingEvent (not the real class).
package net.minecraftforge.event.entity;

public class EntityMobGriefingEvent {
}
