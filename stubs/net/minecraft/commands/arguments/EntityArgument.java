// Stand-in for Minecraft's EntityArgument (not the real class).
package net.minecraft.commands.arguments;

public class EntityArgument {
}
