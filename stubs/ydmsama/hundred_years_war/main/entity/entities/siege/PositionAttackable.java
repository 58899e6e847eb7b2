// Stand-in for the Hundred Years War mod's PositionAttackable (not the real class): units that can shoot at a ground point.
package ydmsama.hundred_years_war.main.entity.entities.siege;

import net.minecraft.world.phys.Vec3;

public interface PositionAttackable {
    Vec3 getPositionTarget();

    void setPositionTarget(Vec3 target);

    default boolean hasPositionTarget() {
        return getPositionTarget() != null;
    }
}
