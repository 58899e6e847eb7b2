// Stand-in for Forge's ServerStartedEvent (not the real class).
package net.minecraftforge.event.server;

public class ServerStartedEvent {
}
