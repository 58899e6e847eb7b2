// Stand-in for Minecraft's ServerLevel (not the real class).
package net.minecraft.server.level;

public class ServerLevel {
}
