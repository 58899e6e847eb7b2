// Stand-in for Minecraft's TickTask (not the real class).
package net.minecraft.server;

public class TickTask {
}
