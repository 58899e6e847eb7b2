// Stand-in for the Hundred Years War mod's FacingGoal (not the real class): turns a unit to a commanded direction or point.
package ydmsama.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class FacingGoal extends Goal {
    private final BaseCombatEntity mob;
    private final Vec3 lookTarget;
    private final float yaw;
    private boolean done;

    /** lookTarget, when not null, wins over yaw. */
    public FacingGoal(BaseCombatEntity mob, Vec3 lookTarget, float yaw) {
        this.mob = mob;
        this.lookTarget = lookTarget;
        this.yaw = yaw;
        m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        return !done;
    }

    @Override
    public void m_8056_() {
        float facing = yaw;
        if (lookTarget != null) {
            Vec3 delta = lookTarget.m_82546_(mob.m_20182_());
            facing = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0D);
        }
        mob.m_146922_(facing);
        mob.m_5616_(facing);
        mob.setIdleFacingDirection(facing);
        done = true;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }
}
