// Stand-in for Forge's LivingDeathEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent {
}
