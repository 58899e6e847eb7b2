// Stand-in for Forge's EntityLeaveLevelEvent (not the real class).
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent {
}
