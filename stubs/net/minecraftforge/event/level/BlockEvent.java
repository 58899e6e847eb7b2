// Stand-in for Forge's BlockEvent (not the real class).
package net.minecraftforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
}
