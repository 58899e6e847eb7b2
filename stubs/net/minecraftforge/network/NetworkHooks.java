// Stand-in for Forge's NetworkHooks (not the real class).
package net.minecraftforge.network;

public class NetworkHooks {
}
