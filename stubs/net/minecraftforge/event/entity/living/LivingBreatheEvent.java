// Stand-in for Forge's LivingBreatheEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingBreatheEvent {
}
