// Stand-in for Minecraft's FrogVariant (not the real class): a frog colour, by texture.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;

public record FrogVariant(ResourceLocation texture) {
}
