// Stand-in for Forge's ShieldBlockEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class ShieldBlockEvent {
}
