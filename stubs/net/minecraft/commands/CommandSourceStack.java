// Stand-in for Minecraft's CommandSourceStack (not the real class).
package net.minecraft.commands;

public class CommandSourceStack {
}
