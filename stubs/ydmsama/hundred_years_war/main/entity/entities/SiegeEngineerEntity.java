// Stand-in for the Hundred Years War mod's siege engineer (not the real class): the worker that operates siege engines.
package ydmsama.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import ydmsama.hundred_years_war.main.entity.utils.SiegeEngineer;

public class SiegeEngineerEntity extends BaseCombatEntity implements SiegeEngineer, NonCombatUnit {
    public SiegeEngineerEntity(EntityType<? extends SiegeEngineerEntity> type, Level level) {
        super(type, level);
    }
}
