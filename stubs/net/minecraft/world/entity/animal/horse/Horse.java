// Stand-in for Minecraft's Horse (not the real class): the horse that can wear horse armor.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_7482_() {
        return true;
    }
}
