// Stand-in for Forge's MobEffectEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class MobEffectEvent {
    public static class Added {
    }
}
