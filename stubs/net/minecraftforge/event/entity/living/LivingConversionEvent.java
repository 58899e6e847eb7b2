// Stand-in for Forge's LivingConversionEvent (not the real class).
package net.minecraftforge.event.entity.living;

public class LivingConversionEvent {
    public static class Post<T, U> {
    }
    public static class Pre {
    }
}
