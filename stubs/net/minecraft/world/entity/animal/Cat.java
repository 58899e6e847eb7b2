// Stand-in for Minecraft's Cat (not the real class): a tamable animal with a coat variant.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal implements VariantHolder<CatVariant> {
    private CatVariant variant;

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_28464_(CatVariant variant) {
        this.variant = variant;
    }

    @Override
    public CatVariant m_28554_() {
        return variant;
    }
}
