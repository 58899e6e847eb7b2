// Stand-in for Forge's LivingExperienceDropEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingExperienceDropEvent {
}
