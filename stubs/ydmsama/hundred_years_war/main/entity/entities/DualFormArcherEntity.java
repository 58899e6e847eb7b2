// Stand-in for the Hundred Years War mod's DualFormArcherEntity (not the real class): an archer that switches between a bow and a melee weapon set.
package ydmsama.hundred_years_war.main.entity.entities;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.action.Action;
import ydmsama.hundred_years_war.main.entity.action.ArcherAttackModeAction;
import ydmsama.hundred_years_war.main.entity.action.CombatFormAction;
import ydmsama.hundred_years_war.main.entity.action.PositionAttackAction;
import ydmsama.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import ydmsama.hundred_years_war.main.entity.entities.tags.RangedUnit;
import ydmsama.hundred_years_war.main.entity.utils.CombatFormMode;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;

public class DualFormArcherEntity extends BaseCombatEntity implements RangedUnit, PositionAttackable, UseShield {
    private RangedAttackMode attackMode = RangedAttackMode.AUTO;
    private CombatFormMode combatFormMode = CombatFormMode.AUTO;
    private boolean usingRanged = true;
    private ItemStack meleeWeapon = ItemStack.f_41583_;
    private ItemStack rangedWeapon = ItemStack.f_41583_;
    private int useAngle = 1;
    private Vec3 positionTarget;

    public DualFormArcherEntity(EntityType<? extends DualFormArcherEntity> type, Level level) {
        super(type, level);
        setAttackReach(24.0F);
    }

    public RangedAttackMode getAttackMode() {
        return attackMode;
    }

    public void setAttackMode(RangedAttackMode mode) {
        this.attackMode = mode == null ? RangedAttackMode.AUTO : mode;
        if (attackMode != RangedAttackMode.AUTO) {
            useAngle = attackMode == RangedAttackMode.LOB ? 0 : 1;
        }
    }

    public int getUseAngle() {
        return useAngle;
    }

    public CombatFormMode getCombatFormMode() {
        return combatFormMode;
    }

    /** A fixed form also switches the hands to that weapon set; AUTO leaves them as they are. */
    public void setCombatFormMode(CombatFormMode mode) {
        this.combatFormMode = mode == null ? CombatFormMode.AUTO : mode;
        if (combatFormMode == CombatFormMode.RANGED) {
            setUsingRanged(true);
        } else if (combatFormMode == CombatFormMode.MELEE) {
            setUsingRanged(false);
        }
    }

    public boolean isUsingRanged() {
        return usingRanged;
    }

    public void setUsingRanged(boolean ranged) {
        this.usingRanged = ranged;
        m_8061_(EquipmentSlot.MAINHAND, (ranged ? rangedWeapon : meleeWeapon).m_41777_());
    }

    public ItemStack getMeleeWeapon() {
        return meleeWeapon;
    }

    public void setMeleeWeapon(ItemStack stack) {
        this.meleeWeapon = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
    }

    public ItemStack getRangedWeapon() {
        return rangedWeapon;
    }

    public void setRangedWeapon(ItemStack stack) {
        this.rangedWeapon = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
    }

    @Override
    public Vec3 getPositionTarget() {
        return positionTarget;
    }

    @Override
    public void setPositionTarget(Vec3 target) {
        this.positionTarget = target;
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = super.getActions();
        actions.add(new PositionAttackAction());
        actions.add(new ArcherAttackModeAction(attackMode.getId()));
        actions.add(new CombatFormAction(combatFormMode.getId()));
        return actions;
    }
}
