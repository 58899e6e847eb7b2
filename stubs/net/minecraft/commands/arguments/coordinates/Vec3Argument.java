// Stand-in for Minecraft's Vec3Argument (not the real class).
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}
