// Stand-in for Minecraft's AttributeMap (not the real class).
package net.minecraft.world.entity.ai.attributes;

public class AttributeMap {
}
