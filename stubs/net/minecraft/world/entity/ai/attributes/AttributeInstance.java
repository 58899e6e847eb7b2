// Stand-in for Minecraft's AttributeInstance (not the real class).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
