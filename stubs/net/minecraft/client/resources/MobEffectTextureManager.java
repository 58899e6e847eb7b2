// Stand-in for Minecraft's MobEffectTextureManager (not the real class): a sprite per mob effect, named by its registry id.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffectTextureManager {
    private static final ResourceLocation ATLAS = new ResourceLocation("minecraft", "textures/atlas/mob_effects.png");

    public TextureAtlasSprite m_118732_(MobEffect effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return new TextureAtlasSprite(ATLAS, id == null ? new ResourceLocation("minecraft", "missingno") : id);
    }
}
