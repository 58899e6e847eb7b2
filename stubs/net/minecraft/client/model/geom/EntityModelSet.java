// Stand-in for Minecraft's EntityModelSet (not the real class): the layer definitions that renderers bake into model parts.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * Only five layers exist here, built in the constructor, and the trident is a single pole box;
 * Minecraft's EntityModelSet is filled with every vanilla layer on resource reload, and its
 * trident also has a base and spikes.
 */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        LayerDefinition inner = LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0.0F), 64, 32);
        LayerDefinition outer = LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0F), 0.0F), 64, 32);
        roots.put(ModelLayers.f_171164_, inner);
        roots.put(ModelLayers.f_171165_, outer);
        roots.put(ModelLayers.f_171167_, inner);
        roots.put(ModelLayers.f_171168_, outer);
        MeshDefinition trident = new MeshDefinition();
        trident.m_171576_().m_171599_("pole", CubeListBuilder.m_171558_().m_171481_(-0.5F, 2.0F, -0.5F, 1.0F, 25.0F, 1.0F),
                PartPose.f_171404_);
        roots.put(ModelLayers.f_171255_, LayerDefinition.m_171565_(trident, 32, 32));
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.m_171564_();
    }
}
