// Stand-in for Minecraft's ThrownTridentRenderer (not the real class): only the trident texture location.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;

public final class ThrownTridentRenderer {
    public static final ResourceLocation f_116094_ = new ResourceLocation("minecraft", "textures/entity/trident.png");

    private ThrownTridentRenderer() {
    }
}
