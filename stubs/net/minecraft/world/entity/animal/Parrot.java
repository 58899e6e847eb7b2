// Stand-in for Minecraft's Parrot (not the real class): a shoulder-riding flier with a colour variant.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.VariantHolder;
import net.minecraft.world.level.Level;

/**
 * Keeps its variant in a plain field, not in synched entity data as Minecraft does.
 */
public class Parrot extends ShoulderRidingEntity implements VariantHolder<Parrot.Variant>, FlyingAnimal {
    private Variant variant = Variant.RED_BLUE;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_29443_() {
        return !m_20096_();
    }

    @Override
    public void m_28464_(Variant variant) {
        this.variant = variant;
    }

    @Override
    public Variant m_28554_() {
        return variant;
    }

    public enum Variant {
        RED_BLUE,
        BLUE,
        GREEN,
        YELLOW_BLUE,
        GRAY
    }
}
