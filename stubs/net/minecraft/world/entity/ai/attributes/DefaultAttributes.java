// Stand-in for Minecraft's DefaultAttributes (not the real class).
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
}
