// Stand-in for Minecraft's IronGolem (not the real class): a golem that can hold a grudge.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem implements NeutralMob {
    private UUID persistentAngerTarget;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    public UUID m_6120_() {
        return persistentAngerTarget;
    }
}
