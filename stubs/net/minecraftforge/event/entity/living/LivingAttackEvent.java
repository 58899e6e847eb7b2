// Stand-in for Forge's LivingAttackEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent {
}
