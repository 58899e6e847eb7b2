// Stand-in for Minecraft's Frog (not the real class): an animal with a colour variant.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.level.Level;

public class Frog extends Animal implements VariantHolder<FrogVariant> {
    private FrogVariant variant;

    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_28464_(FrogVariant variant) {
        this.variant = variant;
    }

    @Override
    public FrogVariant m_28554_() {
        return variant;
    }
}
