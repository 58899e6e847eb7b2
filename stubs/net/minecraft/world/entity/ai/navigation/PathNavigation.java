// Stand-in for Minecraft's PathNavigation (not the real class): plans a path, follows it node by node through the move control.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    private static final int STUCK_CHECK_INTERVAL = 100;

    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.f_82478_;
    protected float maxDistanceToWaypoint = 0.5F;
    protected boolean f_26506_;
    protected long timeLastRecompute;
    protected NodeEvaluator nodeEvaluator;
    private BlockPos targetPos;
    private int reachRange;
    private float maxVisitedNodesMultiplier = 1.0F;
    private final PathFinder pathFinder;
    private boolean isStuck;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
        this.pathFinder = m_5532_(Mth.m_14107_(followRange() * 16.0D));
    }

    private float followRange() {
        return f_26494_.m_21204_().m_22171_(Attributes.f_22277_) ? (float) f_26494_.m_21133_(Attributes.f_22277_) : 16.0F;
    }

    protected abstract PathFinder m_5532_(int maxVisitedNodes);

    protected abstract Vec3 m_7475_();

    protected abstract boolean m_7632_();

    public BlockPos m_26567_() {
        return targetPos;
    }

    public void m_26529_(float multiplier) {
        maxVisitedNodesMultiplier = multiplier;
    }

    public void m_26517_(double speed) {
        speedModifier = speed;
    }

    public void m_26569_() {
        if (f_26495_.m_46467_() - timeLastRecompute > 20L) {
            if (targetPos != null) {
                f_26496_ = null;
                f_26496_ = m_7864_(targetPos, reachRange);
                timeLastRecompute = f_26495_.m_46467_();
                f_26506_ = false;
            }
        } else {
            f_26506_ = true;
        }
    }

    public final Path m_26524_(double x, double y, double z, int accuracy) {
        return m_7864_(BlockPos.m_274561_(x, y, z), accuracy);
    }

    public Path m_7864_(BlockPos pos, int accuracy) {
        return plan(Set.of(pos), 8, false, accuracy, followRange());
    }

    public Path m_148218_(BlockPos pos, int accuracy, int followRange) {
        return plan(Set.of(pos), 8, false, accuracy, followRange);
    }

    public Path m_6570_(Entity entity, int accuracy) {
        return plan(Set.of(entity.m_20183_()), 16, true, accuracy, followRange());
    }

    private Path plan(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty() || f_26494_.m_20186_() < f_26495_.m_141937_() || !m_7632_()) return null;
        if (f_26496_ != null && !f_26496_.m_77392_() && targets.contains(targetPos)) return f_26496_;
        BlockPos from = offsetUpward ? f_26494_.m_20183_().m_7494_() : f_26494_.m_20183_();
        int radius = (int) (followRange + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(f_26495_, from.m_7918_(-radius, -radius, -radius),
                from.m_7918_(radius, radius, radius));
        Path path = pathFinder.m_77427_(region, f_26494_, targets, followRange, accuracy, maxVisitedNodesMultiplier);
        if (path != null && path.m_77406_() != null) {
            targetPos = path.m_77406_();
            reachRange = accuracy;
            isStuck = false;
        }
        return path;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        Path path = m_6570_(entity, 1);
        return path != null && m_26536_(path, speed);
    }

    /**
     * Minecraft trims a new path before counting its nodes, which is how settings such as sun
     * avoidance take effect; this stub never trims.
     */
    public boolean m_26536_(Path path, double speed) {
        if (path == null) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        if (m_26571_() || path.m_77398_() <= 0) return false;
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = m_7475_();
        return true;
    }

    public Path m_26570_() {
        return f_26496_;
    }

    public void m_7638_() {
        tick++;
        if (f_26506_) m_26569_();
        if (m_26571_()) return;
        if (m_7632_()) {
            followThePath();
        } else {
            Vec3 here = m_7475_();
            Vec3 next = f_26496_.m_77380_(f_26494_);
            if (here.f_82480_ > next.f_82480_ && !f_26494_.m_20096_()
                    && Mth.m_14107_(here.f_82479_) == Mth.m_14107_(next.f_82479_)
                    && Mth.m_14107_(here.f_82481_) == Mth.m_14107_(next.f_82481_)) {
                f_26496_.m_77374_();
            }
        }
        if (m_26571_()) return;
        Vec3 next = f_26496_.m_77380_(f_26494_);
        // Minecraft aims at a floor height worked out from the blocks there, not at the node's raw
        // y.
        f_26494_.m_21566_().m_6849_(next.f_82479_, next.f_82480_, next.f_82481_, speedModifier);
    }

    protected void followThePath() {
        Vec3 here = m_7475_();
        float width = f_26494_.m_20205_();
        maxDistanceToWaypoint = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        BlockPos next = f_26496_.m_77400_();
        double dx = Math.abs(f_26494_.m_20185_() - (next.m_123341_() + 0.5D));
        double dy = Math.abs(f_26494_.m_20186_() - next.m_123342_());
        double dz = Math.abs(f_26494_.m_20189_() - (next.m_123343_() + 0.5D));
        // Minecraft also advances when the mob can cut the corner toward the following node; this
        // stub advances only on reaching the node.
        if (dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0D) f_26496_.m_77374_();
        m_6481_(here);
    }

    protected void m_6481_(Vec3 position) {
        if (tick - lastStuckCheck <= STUCK_CHECK_INTERVAL) return;
        // Minecraft bases the threshold on the mob's current speed, squared when below 1, with no
        // 0.1 floor, and also gives up on a node reached too slowly; this stub does neither.
        double speed = speedModifier * f_26494_.m_21133_(Attributes.f_22279_);
        double threshold = Math.max(0.1D, speed * STUCK_CHECK_INTERVAL * 0.25D);
        if (position.m_82557_(lastStuckCheckPos) < threshold * threshold) {
            isStuck = true;
            m_26573_();
        } else {
            isStuck = false;
        }
        lastStuckCheck = tick;
        lastStuckCheckPos = position;
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public void m_26573_() {
        f_26496_ = null;
    }

    public NodeEvaluator m_26575_() {
        return nodeEvaluator;
    }

    public boolean m_26577_() {
        return isStuck;
    }

    protected boolean isInLiquid() {
        return f_26494_.m_20072_() || f_26494_.m_20077_();
    }
}
