// Stand-in for the Hundred Years War mod's TargetInfo (not the real class): one order marker of a unit (a position or an entity, with its kind).
package ydmsama.hundred_years_war.client.freecam.selection;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class TargetInfo {
    private final String type;
    private final BlockPos position;
    private final Entity hywTarget;

    /** type: "target", "formTarget", "attackTarget", "formAttackTarget", "entityTarget" or "followTarget". */
    public TargetInfo(String type, BlockPos position, Entity hywTarget) {
        this.type = type;
        this.position = position;
        this.hywTarget = hywTarget;
    }

    public String getType() {
        return type;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Entity getHywTarget() {
        return hywTarget;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TargetInfo info && Objects.equals(type, info.type)
                && Objects.equals(position, info.position) && hywTarget == info.hywTarget;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, position, hywTarget == null ? 0 : System.identityHashCode(hywTarget));
    }

    @Override
    public String toString() {
        return "TargetInfo[" + type + ", " + position + ", " + hywTarget + "]";
    }
}
