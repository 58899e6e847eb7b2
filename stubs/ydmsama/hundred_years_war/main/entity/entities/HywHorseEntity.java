// Stand-in for the Hundred Years War mod's HywHorseEntity (not the real class): the army horse, with the armour it owns kept apart from armour handed to it.
package ydmsama.hundred_years_war.main.entity.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;

public class HywHorseEntity extends AbstractHorse implements BaseCombatSupport {
    private static final String OWNED_MARKER = "HywOwnedEquipment";

    private boolean deferredSaddleEquip;
    private ItemStack ownedHorseArmor = ItemStack.f_41583_;
    private ItemStack suspendedExternalHorseArmor = ItemStack.f_41583_;
    private boolean equipmentDropEnabled = true;
    private BlockPos homePosition;
    private boolean requiresSupply = true;
    private int equipment;

    public HywHorseEntity(EntityType<? extends HywHorseEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public BlockPos getHomePosition() {
        return homePosition;
    }

    @Override
    public void setHomePosition(BlockPos homePosition) {
        this.homePosition = homePosition;
    }

    @Override
    public boolean requiresSupply() {
        return requiresSupply;
    }

    @Override
    public void setRequiresSupply(boolean requiresSupply) {
        this.requiresSupply = requiresSupply;
    }

    @Override
    public int getEquipment() {
        return equipment;
    }

    @Override
    public void setEquipment(int tier) {
        this.equipment = tier;
    }

    @Override
    public Item getScrollType() {
        return null;
    }

    public boolean isDeferredSaddleEquip() {
        return deferredSaddleEquip;
    }

    public ItemStack getOwnedHorseArmor() {
        return ownedHorseArmor;
    }

    /** Stores the horse's own armour, marked so a drop can tell it from handed-over gear. */
    protected void setOwnedHorseArmor(ItemStack stack) {
        ItemStack owned = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        if (!owned.m_41619_()) {
            owned.m_41784_().m_128379_(OWNED_MARKER, true);
        }
        this.ownedHorseArmor = owned;
    }

    public ItemStack getSuspendedExternalHorseArmor() {
        return suspendedExternalHorseArmor;
    }

    protected ItemStack clearOwnedEquipmentMarkers(ItemStack stack) {
        ItemStack copy = stack.m_41777_();
        if (copy.m_41782_()) {
            copy.m_41783_().m_128473_(OWNED_MARKER);
        }
        return copy;
    }

    protected boolean isEquipmentDropEnabled() {
        return equipmentDropEnabled;
    }

    public void setEquipmentDropEnabled(boolean enabled) {
        this.equipmentDropEnabled = enabled;
    }

    protected void dropHorseEquipmentStack(ItemStack stack) {
        if (isEquipmentDropEnabled() && !stack.m_41619_()) {
            m_19983_(clearOwnedEquipmentMarkers(stack));
        }
    }
}
