// Stand-in for Forge's LivingHurtEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent {
}
