// Stand-in for Minecraft's Attribute (not the real class).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
