// Stand-in for Forge's LivingGetProjectileEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingGetProjectileEvent {
}
