// Stand-in for Minecraft's MinecraftServer (not the real class).
package net.minecraft.server;

public class MinecraftServer {
}
