// Stand-in for the Hundred Years War mod's OpenTrapdoorGoal (not the real class): lets a unit open the wooden trapdoors on its way (and close them behind it).
package ydmsama.hundred_years_war.main.entity.goals;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import ydmsama.hundred_years_war.main.entity.navigation.TrapdoorPathingHelper;

public class OpenTrapdoorGoal extends Goal {
    protected final Mob mob;
    private final boolean closeWhenDone;
    private BlockPos panelPos;
    private int closeDelay;

    public OpenTrapdoorGoal(Mob mob, boolean closeWhenDone) {
        this.mob = mob;
        this.closeWhenDone = closeWhenDone;
    }

    /** A closed panel next to the unit's feet or head, while it has somewhere to go. */
    @Override
    public boolean m_8036_() {
        if (mob.m_21573_().m_26571_()) {
            return false;
        }
        BlockPos feet = mob.m_20183_();
        for (BlockPos candidate : BlockPos.m_121940_(feet.m_7918_(-1, 0, -1), feet.m_7918_(1, 1, 1))) {
            if (isClosedPanel(candidate)) {
                panelPos = candidate.m_7949_();
                return true;
            }
        }
        return false;
    }

    private boolean isClosedPanel(BlockPos pos) {
        BlockState state = mob.m_9236_().m_8055_(pos);
        return isPanel(state) && !state.m_61143_(BlockStateProperties.f_61446_);
    }

    protected boolean isPanel(BlockState state) {
        return TrapdoorPathingHelper.isHandOpenableTrapdoor(state) && state.m_61138_(BlockStateProperties.f_61446_);
    }

    @Override
    public void m_8056_() {
        closeDelay = 20;
        setOpen(true);
    }

    @Override
    public boolean m_8045_() {
        return closeWhenDone && closeDelay > 0;
    }

    @Override
    public void m_8037_() {
        closeDelay--;
    }

    @Override
    public void m_8041_() {
        if (closeWhenDone) {
            setOpen(false);
        }
    }

    /** Opens or closes the remembered panel. */
    protected void setOpen(boolean open) {
        if (panelPos == null) {
            return;
        }
        BlockState state = mob.m_9236_().m_8055_(panelPos);
        if (isPanel(state) && state.m_61143_(BlockStateProperties.f_61446_) != open) {
            mob.m_9236_().m_7731_(panelPos, state.m_61124_(BlockStateProperties.f_61446_, open), 10);
        }
    }
}
