// Stand-in for Minecraft's AttributeSupplier (not the real class).
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
}
