// Stand-in for Minecraft's Pig (not the real class): a saddleable animal steered with a carrot on a stick.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ItemBasedSteering;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.level.Level;

public class Pig extends Animal implements Saddleable {
    private final ItemBasedSteering steering = new ItemBasedSteering();

    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6254_() {
        return steering.m_20851_();
    }

    @Override
    public void m_5853_(SoundSource source) {
        // This sets the saddle without the saddle sound that Minecraft plays when a source is
        // given.
        steering.m_20849_(true);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("Saddle", steering.m_20851_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        steering.m_20849_(tag.m_128471_("Saddle"));
    }
}
