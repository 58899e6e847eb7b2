// Stand-in for the Hundred Years War mod's DualFormMountedArcherEntity (not the real class): a mounted two-form archer that brings its own horse.
package ydmsama.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;
import ydmsama.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import ydmsama.hundred_years_war.main.entity.entities.tags.RangedUnit;
import ydmsama.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import ydmsama.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

public class DualFormMountedArcherEntity extends BaseCombatEntity
        implements CavalryUnit, RangedUnit, CavalryMountToggleable, TemplateVehicleAware {
    public DualFormMountedArcherEntity(EntityType<? extends DualFormMountedArcherEntity> type, Level level) {
        super(type, level);
    }

    /** A new horse for this rider, owned like the rider, not yet in the level. */
    protected HywHorseEntity createHorseEntity() {
        HywHorseEntity horse = HywEntityRegistry.HYW_HORSE.get().m_20615_(m_9236_());
        if (horse != null) {
            horse.m_30586_(m_21805_());
            horse.setEquipment(getEquipment());
        }
        return horse;
    }

    /** Puts the rider on a fresh HYW horse at its own position. */
    protected void spawnHorse() {
        if (m_9236_().f_46443_ || m_20159_()) {
            return;
        }
        HywHorseEntity horse = createHorseEntity();
        if (horse == null) {
            return;
        }
        horse.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), 0.0F);
        m_9236_().m_7967_(horse);
        m_20329_(horse);
    }
}
