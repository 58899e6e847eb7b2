// Stand-in for Minecraft's Commands (not the real class).
package net.minecraft.commands;

public class Commands {
}
