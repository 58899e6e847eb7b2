// Stand-in for Forge's ServerStoppingEvent (not the real class).
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
