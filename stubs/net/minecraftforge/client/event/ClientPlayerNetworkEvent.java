// Stand-in for Forge's ClientPlayerNetworkEvent (not the real class).
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut {
    }
}
