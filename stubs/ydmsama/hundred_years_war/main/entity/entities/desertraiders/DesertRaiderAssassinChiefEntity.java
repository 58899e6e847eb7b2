// Stand-in for the Hundred Years War mod's DesertRaiderAssassinChiefEntity (not the real class): the desert raiders' boss unit.
package ydmsama.hundred_years_war.main.entity.entities.desertraiders;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class DesertRaiderAssassinChiefEntity extends BaseCombatEntity {
    public DesertRaiderAssassinChiefEntity(EntityType<? extends DesertRaiderAssassinChiefEntity> type, Level level) {
        super(type, level);
    }
}
