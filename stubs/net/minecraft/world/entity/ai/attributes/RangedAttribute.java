// Stand-in for Minecraft's RangedAttribute (not the real class).
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute {
}
