// Stand-in for Forge's RenderNameTagEvent (not the real class).
package net.minecraftforge.client.event;

public class RenderNameTagEvent {
}
