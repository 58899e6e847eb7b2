// Stand-in for Minecraft's UuidArgument (not the real class).
package net.minecraft.commands.arguments;

public class UuidArgument {
}
