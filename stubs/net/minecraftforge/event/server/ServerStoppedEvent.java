// Stand-in for Forge's ServerStoppedEvent (not the real class).
package net.minecraftforge.event.server;

public class ServerStoppedEvent {
}
