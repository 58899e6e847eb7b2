// Stand-in for the Hundred Years War mod's HywHumanoidModel (not the real class): the humanoid model HYW units are drawn with.
package ydmsama.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HywHumanoidModel extends HumanoidModel<BaseCombatEntity> {
    private final boolean slim;

    public HywHumanoidModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
    }

    public boolean isSlim() {
        return slim;
    }
}
