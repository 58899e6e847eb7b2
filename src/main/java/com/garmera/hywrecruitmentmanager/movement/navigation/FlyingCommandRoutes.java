/*
 * Plans flight around obstacles for commanded mobs. find returns null when the straight sweep to
 * the target is already clear. Otherwise it searches a cube around the mob, using a node evaluator
 * that treats any cell where the mob's box fits as open at equal cost. reachableWaypoint and
 * clearSegment share the same box sweep. Callers can therefore test a waypoint as given or with a
 * small lift. A null from find means either no detour is needed or none was found inside the cube.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds flying routes for commanded mobs when the direct segment to the target is blocked. */
final class FlyingCommandRoutes {
    private FlyingCommandRoutes() {}

    static Path find(Mob mob, Vec3 target, int range) {
        if (clearSegment(mob, mob.m_20182_(), target)) return null;
        // The search reaches range plus 8 blocks in each direction, capped at 128; range 40 gives
        // a region from -48 to +48 around the mob.
        int bounded = Math.min(128, range + 8);
        BlockPos origin = mob.m_20183_();
        PathNavigationRegion region = new PathNavigationRegion(mob.m_9236_(),
                origin.m_7918_(-bounded, -bounded, -bounded),
                origin.m_7918_(bounded, bounded, bounded));
        FlyNodeEvaluator evaluator = new FlyNodeEvaluator() {
            // Neighbour cells are kept only when the fitness test says OPEN, then given type OPEN
            // and a zeroed float field so all accepted cells are treated alike.
            protected Node m_262834_(int x, int y, int z) {
                if (m_7209_(this.f_77313_.m_9236_(), x, y, z, this.f_77313_)
                        != BlockPathTypes.OPEN) return null;
                Node node = this.m_5676_(x, y, z);
                node.f_77282_ = BlockPathTypes.OPEN;
                node.f_77281_ = 0.0F;
                return node;
            }

            @Override
            public BlockPathTypes m_7209_(BlockGetter blocks, int x, int y, int z, Mob entity) {
                // The mob's box is moved so it sits centred on the cell at the cell's floor height
                // and widened by 0.01; an unloaded cell is BLOCKED before any collision test.
                Vec3 center = new Vec3(x + 0.5, y, z + 0.5);
                if (!entity.m_9236_().m_46805_(BlockPos.m_274446_(center))) {
                    return BlockPathTypes.BLOCKED;
                }
                AABB body = entity.m_20191_()
                        .m_82383_(center.m_82546_(entity.m_20182_())).m_82406_(0.01);
                return entity.m_9236_()
                        .m_186434_(entity, body).iterator().hasNext()
                        ? BlockPathTypes.BLOCKED : BlockPathTypes.OPEN;
            }
        };
        evaluator.m_77351_(true);
        Path path = new PathFinder(evaluator, 1024)
                .m_77427_(region, mob, java.util.Set.of(BlockPos.m_274446_(target)), bounded,
                        0, 1.0F);
        if (path == null) return null;
        // A path with any node in unloaded space is discarded whole rather than shortened.
        for (int i = 0; i < path.m_77398_(); i++) {
            if (!mob.m_9236_().m_46805_(path.m_77396_(i))) return null;
        }
        return path;
    }

    /** Returns the point, or a slightly raised copy of it, if the straight segment to it is clear. */
    static Vec3 reachableWaypoint(Mob mob, Vec3 point) {
        if (clearSegment(mob, mob.m_20182_(), point)) return point;
        // Lifts are tried in increasing order, so the lowest clear copy wins; null if none of the
        // four candidates is clear.
        for (double lift : new double[] {0.5, 1.0, 2.0}) {
            Vec3 raised = point.m_82520_(0.0, lift, 0.0);
            if (clearSegment(mob, mob.m_20182_(), raised)) return raised;
        }
        return null;
    }

    /** Sweeps the mob's bounding box along the segment in steps of at most 0.75 blocks. */
    static boolean clearSegment(Mob mob, Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        // Step count is length / 0.75 rounded up and clamped to 2..256; a length of 3 gives 4
        // steps, while past 192 the fixed 256 steps each grow longer than 0.75.
        int steps = Math.min(256, Math.max(2, (int)Math.ceil(delta.m_82553_() / 0.75)));
        for (int i = 1; i <= steps; i++) {
            Vec3 position = from.m_82549_(delta.m_82490_(i / (double)steps));
            // The box is moved by position minus the mob's current spot, so from need not be where
            // the mob stands; 1.0e-7 widens it slightly.
            AABB body = mob.m_20191_().m_82383_(position.m_82546_(mob.m_20182_())).m_82406_(1.0e-7);
            // Unloaded space counts as blocked.
            if (!mob.m_9236_().m_46805_(BlockPos.m_274561_(
                    body.f_82288_, body.f_82289_, body.f_82290_))
                    || !mob.m_9236_().m_46805_(BlockPos.m_274561_(
                            body.f_82291_, body.f_82292_, body.f_82293_))
                    || mob.m_9236_().m_186434_(mob, body).iterator().hasNext()) return false;
        }
        return true;
    }
}
