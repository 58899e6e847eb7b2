// Stand-in for Minecraft's ServerPlayer (not the real class).
package net.minecraft.server.level;

public class ServerPlayer {
}
