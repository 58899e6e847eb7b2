// Stand-in for Forge's LivingChangeTargetEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent {
    public static class LivingTargetType {
    }
}
