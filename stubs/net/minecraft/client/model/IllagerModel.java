// Stand-in for Minecraft's IllagerModel (not the real class): the illager part tree (head with hat, crossed arms, separate arms, legs).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.AbstractIllager;

public class IllagerModel<T extends AbstractIllager> extends HierarchicalModel<T> {
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart hat;

    public IllagerModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        this.hat = head.m_171324_("hat");
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    public ModelPart m_102934_() {
        return hat;
    }

    /** Head follows the look angles (degrees). */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        head.f_104204_ = (float) Math.toRadians(netHeadYaw);
        head.f_104203_ = (float) Math.toRadians(headPitch);
    }
}
