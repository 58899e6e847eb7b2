// Stand-in for Forge's RenderLevelStageEvent (not the real class).
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
