// Stand-in for the Hundred Years War mod's militia soldier (not the real class): a plain melee unit.
package ydmsama.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MilitiaEntity extends BaseCombatEntity implements UseShield {
    public MilitiaEntity(EntityType<? extends MilitiaEntity> type, Level level) {
        super(type, level);
    }
}
