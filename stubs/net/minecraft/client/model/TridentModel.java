// Stand-in for Minecraft's TridentModel (not the real class): the thrown trident's part tree.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;

public class TridentModel extends Model {
    private final ModelPart root;

    public TridentModel(ModelPart root) {
        super(RenderType::m_110446_);
        this.root = root;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        root.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
    }
}
