// Stand-in for Minecraft's ServerBossEvent (not the real class).
package net.minecraft.server.level;

public class ServerBossEvent {
}
