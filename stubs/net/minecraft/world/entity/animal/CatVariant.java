// Stand-in for Minecraft's CatVariant (not the real class): a cat coat, by texture.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;

public record CatVariant(ResourceLocation texture) {
}
