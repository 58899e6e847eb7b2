// Stand-in for Minecraft's DoorInteractGoal (not the real class): finds a door on the mob's path and tracks passing it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public abstract class DoorInteractGoal extends Goal {
    protected final Mob mob;
    protected BlockPos doorPos;
    protected boolean hasDoor;
    private boolean passed;
    private float doorOpenDirX;
    private float doorOpenDirZ;

    protected DoorInteractGoal(Mob mob) {
        this.mob = mob;
    }

    protected void setOpen(boolean open) {
        if (!hasDoor) return;
        BlockState state = mob.m_9236_().m_8055_(doorPos);
        if (state.m_60734_() instanceof DoorBlock door) door.m_153165_(mob, mob.m_9236_(), state, doorPos, open);
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_21573_() instanceof GroundPathNavigation) || !mob.f_19862_) return false;
        Path path = mob.m_21573_().m_26570_();
        if (path == null || path.m_77392_()) return false;
        for (int index = 0; index < Math.min(path.m_77399_() + 2, path.m_77398_()); index++) {
            Node node = path.m_77375_(index);
            doorPos = new BlockPos(node.f_77271_, node.f_77272_ + 1, node.f_77273_);
            if (mob.m_20275_(doorPos.m_123341_() + 0.5D, mob.m_20186_(), doorPos.m_123343_() + 0.5D) <= 2.25D) {
                hasDoor = isDoor(doorPos);
                if (hasDoor) return true;
            }
        }
        doorPos = mob.m_20183_().m_7494_();
        hasDoor = isDoor(doorPos);
        return hasDoor;
    }

    private boolean isDoor(BlockPos pos) {
        // Any door block counts here; Minecraft only accepts doors that can be opened by hand.
        return mob.m_9236_().m_8055_(pos).m_60734_() instanceof DoorBlock;
    }

    @Override
    public boolean m_8045_() {
        return !passed;
    }

    @Override
    public void m_8056_() {
        passed = false;
        doorOpenDirX = (float) (doorPos.m_123341_() + 0.5D - mob.m_20185_());
        doorOpenDirZ = (float) (doorPos.m_123343_() + 0.5D - mob.m_20189_());
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        float dx = (float) (doorPos.m_123341_() + 0.5D - mob.m_20185_());
        float dz = (float) (doorPos.m_123343_() + 0.5D - mob.m_20189_());
        if (doorOpenDirX * dx + doorOpenDirZ * dz < 0.0F) passed = true;
    }
}
