// Stand-in for Forge's LivingEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingEvent {
    public static class LivingTickEvent {
    }
}
