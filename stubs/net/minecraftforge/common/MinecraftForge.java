// Stand-in for Forge's MinecraftForge (not the real class).
package net.minecraftforge.common;

public class MinecraftForge {
}
