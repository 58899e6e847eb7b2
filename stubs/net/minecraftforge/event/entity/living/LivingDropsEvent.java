// Stand-in for Forge's LivingDropsEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingDropsEvent {
}
