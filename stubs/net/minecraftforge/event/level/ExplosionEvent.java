// Stand-in for Forge's ExplosionEvent (not the real class).
package net.minecraftforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}
