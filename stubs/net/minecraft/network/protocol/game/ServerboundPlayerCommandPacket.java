// Stand-in for Minecraft's ServerboundPlayerCommandPacket (not the real class).
package net.minecraft.network.protocol.game;

public class ServerboundPlayerCommandPacket {
    public static class Action {
    }
}
