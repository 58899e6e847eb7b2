// Stand-in for Forge's SimpleChannel (not the real class).
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
