// Stand-in for the Hundred Years War mod's MountedLancerRiderEntity (not the real class): a mounted lancer that brings its own horse.
package ydmsama.hundred_years_war.main.entity.entities.mounted;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.HywHorseEntity;
import ydmsama.hundred_years_war.main.entity.entities.tags.CavalryUnit;
import ydmsama.hundred_years_war.main.entity.utils.CavalryMountToggleable;
import ydmsama.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import ydmsama.hundred_years_war.main.registry.HywEntityRegistry;

public class MountedLancerRiderEntity extends BaseCombatEntity
        implements CavalryUnit, CavalryMountToggleable, TemplateVehicleAware {
    private ItemStack mainWeapon = ItemStack.f_41583_;
    private ItemStack chargeWeapon = ItemStack.f_41583_;

    public MountedLancerRiderEntity(EntityType<? extends MountedLancerRiderEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getMainWeapon() {
        return mainWeapon;
    }

    public void setMainWeapon(ItemStack stack) {
        this.mainWeapon = stack == null ? ItemStack.f_41583_ : stack;
    }

    public ItemStack getChargeWeapon() {
        return chargeWeapon;
    }

    public void setChargeWeapon(ItemStack stack) {
        this.chargeWeapon = stack == null ? ItemStack.f_41583_ : stack;
    }

    /** Puts the main weapon back in hand when the hand was emptied. */
    protected void restoreLoadoutIfCorrupted() {
        if (m_21205_().m_41619_() && !mainWeapon.m_41619_()) {
            m_8061_(EquipmentSlot.MAINHAND, mainWeapon.m_41777_());
        }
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
