// Stand-in for Minecraft's AttributeModifier (not the real class).
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public static class Operation {
    }
}
