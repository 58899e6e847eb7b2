// Stand-in for Forge's EntityJoinLevelEvent (not the real class).
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}
