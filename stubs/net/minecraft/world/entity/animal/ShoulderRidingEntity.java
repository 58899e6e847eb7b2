// Stand-in for Minecraft's ShoulderRidingEntity (not the real class): a pet that may sit on a shoulder after a cooldown.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public abstract class ShoulderRidingEntity extends TamableAnimal {
    private int rideCooldownCounter;

    protected ShoulderRidingEntity(EntityType<? extends ShoulderRidingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        rideCooldownCounter++;
        super.m_8119_();
    }

    public boolean m_29895_() {
        return rideCooldownCounter > 100;
    }
}
