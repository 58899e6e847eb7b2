// Stand-in for the Hundred Years War mod's ArcherEntity (not the real class): a bow unit with a firing arc mode and a point target.
package ydmsama.hundred_years_war.main.entity.entities;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.action.Action;
import ydmsama.hundred_years_war.main.entity.action.ArcherAttackModeAction;
import ydmsama.hundred_years_war.main.entity.action.PositionAttackAction;
import ydmsama.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import ydmsama.hundred_years_war.main.entity.entities.tags.RangedUnit;
import ydmsama.hundred_years_war.main.entity.utils.RangedAttackMode;

public class ArcherEntity extends BaseCombatEntity implements RangedUnit, PositionAttackable {
    private RangedAttackMode attackMode = RangedAttackMode.AUTO;
    private int useAngle = 1;
    private Vec3 positionTarget;

    public ArcherEntity(EntityType<? extends ArcherEntity> type, Level level) {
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

    /** Firing-solution index of the current shot: 0 is the high arc, 1 the direct one. */
    public int getUseAngle() {
        return useAngle;
    }

    public void setUseAngle(int useAngle) {
        this.useAngle = useAngle;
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
    public double getAutoCombatMinDistance() {
        return 6.0D;
    }

    @Override
    public double getAutoCombatRetreatStopDistance() {
        return 10.0D;
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = super.getActions();
        actions.add(new PositionAttackAction());
        actions.add(new ArcherAttackModeAction(attackMode.getId()));
        return actions;
    }
}
