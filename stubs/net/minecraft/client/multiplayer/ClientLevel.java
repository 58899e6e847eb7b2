// Stand-in for Minecraft's client's ClientLevel (not the real class).
package net.minecraft.client.multiplayer;

public class ClientLevel {
    public static class ClientLevelData {
    }
}
