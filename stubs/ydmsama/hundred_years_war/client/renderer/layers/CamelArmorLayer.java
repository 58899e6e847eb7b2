// Stand-in for the Hundred Years War mod's CamelArmorLayer (not the real class): the armour drawn over camels; drawing does nothing here.
package ydmsama.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.animal.camel.Camel;

public class CamelArmorLayer extends RenderLayer<Camel, EntityModel<Camel>> {
    public CamelArmorLayer(RenderLayerParent<Camel, EntityModel<Camel>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, Camel camel, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
