// Stand-in for Minecraft's ModelLayers (not the real class): the vanilla layer locations the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Only five layer locations are declared here; Minecraft's ModelLayers declares one for every
 * vanilla model.
 */
public final class ModelLayers {
    public static final ModelLayerLocation f_171164_ = layer("player", "inner_armor");
    public static final ModelLayerLocation f_171165_ = layer("player", "outer_armor");
    public static final ModelLayerLocation f_171167_ = layer("player_slim", "inner_armor");
    public static final ModelLayerLocation f_171168_ = layer("player_slim", "outer_armor");
    public static final ModelLayerLocation f_171255_ = layer("trident", "main");

    private ModelLayers() {
    }

    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
