// Stand-in for the Hundred Years War mod's CrossbowmanEntity (not the real class): a crossbow unit.
package ydmsama.hundred_years_war.main.entity.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.entities.tags.RangedUnit;

public class CrossbowmanEntity extends BaseCombatEntity implements RangedUnit {
    public CrossbowmanEntity(EntityType<? extends CrossbowmanEntity> type, Level level) {
        super(type, level);
        setAttackReach(20.0F);
    }

    @Override
    public double getAutoCombatMinDistance() {
        return 6.0D;
    }

    @Override
    public double getAutoCombatRetreatStopDistance() {
        return 10.0D;
    }
}
