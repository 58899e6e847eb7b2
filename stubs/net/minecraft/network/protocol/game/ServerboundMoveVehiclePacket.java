// Stand-in for Minecraft's ServerboundMoveVehiclePacket (not the real class).
package net.minecraft.network.protocol.game;

public class ServerboundMoveVehiclePacket {
}
