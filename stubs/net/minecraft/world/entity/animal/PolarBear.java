// Stand-in for Minecraft's PolarBear (not the real class): an animal that can hold a grudge.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class PolarBear extends Animal implements NeutralMob {
    private UUID persistentAngerTarget;

    public PolarBear(EntityType<? extends PolarBear> type, Level level) {
        super(type, level);
    }

    @Override
    public UUID m_6120_() {
        return persistentAngerTarget;
    }
}
