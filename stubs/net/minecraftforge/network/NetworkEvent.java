// Stand-in for Forge's NetworkEvent (not the real class).
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
