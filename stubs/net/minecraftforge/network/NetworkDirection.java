// Stand-in for Forge's NetworkDirection (not the real class).
package net.minecraftforge.network;

public class NetworkDirection {
}
