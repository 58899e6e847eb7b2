// Stand-in for the Hundred Years War mod's HywHumanoidRenderer (not the real class): renders HYW units on a normal or slim humanoid model, with optional armour layers.
package ydmsama.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.client.models.HywHumanoidModel;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HywHumanoidRenderer extends LivingEntityRenderer<BaseCombatEntity, HywHumanoidModel> {
    private final HywHumanoidModel normalModel;
    private final HywHumanoidModel slimModel;
    private final boolean withArmor;
    /** The armour layers; null for renderers built without armour. */
    private final HumanoidArmorLayer<BaseCombatEntity, HywHumanoidModel, HywHumanoidModel> regularArmorLayer;
    private final HumanoidArmorLayer<BaseCombatEntity, HywHumanoidModel, HywHumanoidModel> slimArmorLayer;

    public HywHumanoidRenderer(EntityRendererProvider.Context context, HywHumanoidModel normalModel,
            HywHumanoidModel slimModel, float shadowRadius, boolean withArmor) {
        super(context, normalModel, shadowRadius);
        this.normalModel = normalModel;
        this.slimModel = slimModel;
        this.withArmor = withArmor;
        this.regularArmorLayer = null;
        this.slimArmorLayer = null;
    }

    public boolean hasArmor() {
        return withArmor;
    }

    public HywHumanoidModel getNormalModel() {
        return normalModel;
    }

    public HywHumanoidModel getSlimModel() {
        return slimModel;
    }

    @Override
    public ResourceLocation m_5478_(BaseCombatEntity entity) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        String path = type == null ? "unit" : type.m_135815_();
        return new ResourceLocation("hundred_years_war", "textures/entity/" + path + ".png");
    }
}
