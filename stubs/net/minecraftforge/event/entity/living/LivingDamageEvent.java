// Stand-in for Forge's LivingDamageEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent {
}
