// Stand-in for Forge's NetworkRegistry (not the real class).
package net.minecraftforge.network;

public class NetworkRegistry {
}
