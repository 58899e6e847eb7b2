// Stand-in for Forge's PacketDistributor (not the real class).
package net.minecraftforge.network;

public class PacketDistributor {
    public static class PacketTarget {
    }
}
