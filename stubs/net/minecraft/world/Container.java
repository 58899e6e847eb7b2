// Stand-in for Minecraft's Container (not the real class).
package net.minecraft.world;

public class Container {
}
