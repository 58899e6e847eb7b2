/*
 * Routes path searches and per-tick movement of managed ground units through
 * ManagedIronPassages.search. Searches get a ManagedGroundNodeEvaluator, and movement near
 * climbable blocks gets a cached LadderAwareMoveControl. Each tick first lets NavigationController
 * and ManagedDoorNavigation act. It then tries the special cases in a fixed order: entering an
 * open trapdoor hatch from above, lifting clear of a ladder exit, shifting a wide body off a
 * ladder it descends, and finally steering with the ladder-aware control. Three weak maps keyed by
 * mob hold the cached controls and the in-progress hatch entries and ladder exits, so those
 * maneuvers carry over between calls until their path changes or they time out.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.breaking.BreakThroughService;
import com.garmera.hywrecruitmentmanager.mixin.ManagedJumpAccess;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import ydmsama.hundred_years_war.main.entity.navigation.LadderAwareMoveControl;
import ydmsama.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import ydmsama.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;

/**
 * Ladder- and trapdoor-aware path search and movement for managed ground units.
 */
public final class ManagedLadderNavigation {
    /**
     * Held behind a weak reference, so a control that has been collected is simply recreated on
     * the next climbable tick.
     */
    private static final Map<Mob, WeakReference<MoveControl>> CONTROLS = new WeakHashMap<>();
    /**
     * A ladder exit in progress: the path and next node it was planned for, the height to reach
     * before moving sideways, and the m_46467_ value when it began; it is dropped when the path or
     * node stops matching or after more than 80.
     */
    private record Exit(Path path, BlockPos target, double liftY, long started) {}
    private static final Map<Mob, Exit> EXITS = new WeakHashMap<>();
    /**
     * A hatch entry in progress, tied to its path object and the trapdoor position, with the
     * m_46467_ value when it began.
     */
    private record HatchEntry(Path path, BlockPos hatch, long started) {}
    private static final Map<Mob, HatchEntry> ENTRIES = new WeakHashMap<>();

    private ManagedLadderNavigation() {}

    /**
     * A unit counts as managed only when f_46443_ is false, its persistent data has the unit key,
     * its navigation is a GroundPathNavigation and m_20159_ is false; if any condition fails, the
     * original search and move control stay in use.
     */
    public static boolean managed(Mob mob) {
        return !mob.m_9236_().f_46443_
                && mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                && mob.m_21573_() instanceof GroundPathNavigation
                && !mob.m_20159_();
    }

    /**
     * Managed units without a ladder-aware evaluator search with the managed
     * ground evaluator; every search runs inside the iron passage scope.
     */
    public static Path findPath(
            PathFinder original,
            PathNavigationRegion region,
            Mob source,
            Set<BlockPos> goals,
            float maxRange,
            int accuracy,
            float searchDepthMultiplier
    ) {
        // Unmanaged units, and units whose navigation already uses a LadderAwareNodeEvaluator,
        // keep the original PathFinder but still search inside the passage scope.
        if (!managed(source) || source.m_21573_().m_26575_() instanceof LadderAwareNodeEvaluator) {
            return ManagedIronPassages.search(
                    source,
                    () -> original.m_77427_(region, source, goals, maxRange, accuracy, searchDepthMultiplier)
            );
        }

        NodeEvaluator evaluator = new ManagedGroundNodeEvaluator();
        NodeEvaluator vanilla = source.m_21573_().m_26575_();
        // The new evaluator copies the two flags read from the current evaluator, falling back to
        // false when there is none; the m_77351_ flag is also forced on whenever the unit can open
        // passages.
        evaluator.m_77358_(vanilla != null && vanilla.m_77361_());
        boolean canOpenDoors = ManagedDoorNavigation.canOpenPassages(source);
        evaluator.m_77355_(canOpenDoors);
        evaluator.m_77351_(vanilla != null && vanilla.m_77357_() || canOpenDoors);
        // Node budget is maxRange times 16 clamped to 256..8192: a range of 32 gives 512, a range
        // of 10 gives 160 raised to 256, and 600 gives 9600 cut to 8192. Each search builds its
        // own PathFinder around the new evaluator.
        return ManagedIronPassages.search(source, () -> new PathFinder(evaluator, Math.min(8192, Math.max(256, (int) (maxRange * 16.0F))))
                .m_77427_(region, source, goals, maxRange, accuracy, searchDepthMultiplier));
    }

    /**
     * The whole move-control step runs inside the passage scope; the supplier returns null only
     * because search expects a value.
     */
    public static void tick(Mob mob, MoveControl original) {
        ManagedIronPassages.search(mob, () -> {
            tickScoped(mob, original);
            return null;
        });
    }

    private static void tickScoped(Mob mob, MoveControl original) {
        // Approach and door handling run before every branch below, including the one that hands
        // straight back to the original control.
        NavigationController.applyExactApproach(mob);
        ManagedDoorNavigation.tick(mob);
        if (BreakThroughService.natural(mob)) {
            original.m_8126_();
            return;
        }
        Path path = mob.m_21573_().m_26570_();
        // Hatch entry is tried before ladder exit, and both before the ladder-aware control; when
        // either returns true the original control is not ticked this call.
        if (managed(mob) && !(original instanceof LadderAwareMoveControl) && path != null && !path.m_77392_()
                && (enterOpenHatch(mob, path, original) || clearLadderExit(mob, path))) {
            return;
        }
        // Near a climbable block, a ladder-aware control drives the unit towards the next node.
        if (managed(mob)
                && !(original instanceof LadderAwareMoveControl)
                && path != null
                && !path.m_77392_()
                && (climbable(mob, mob.m_20183_())
                || climbable(mob, mob.m_20183_().m_7495_())
                || climbable(mob, mob.m_20183_().m_7494_())
                || climbable(mob, path.m_77400_())
                || climbable(mob, path.m_77400_().m_7495_()))) {
            // A wide body descending onto a ladder is handled first; that branch sets motion
            // directly and skips the ladder-aware control.
            if (descendWideBody(mob, path)) {
                return;
            }
            // The reused control aims at the centre of the next node; speed is the commanded speed
            // for controlled units, otherwise the original control's speed with a floor of 0.1.
            WeakReference<MoveControl> reference = CONTROLS.get(mob);
            MoveControl control = reference == null ? null : reference.get();
            if (control == null) {
                control = new LadderAwareMoveControl(mob);
                CONTROLS.put(mob, new WeakReference<>(control));
            }
            BlockPos next = path.m_77400_();
            control.m_6849_(next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5,
                    NavigationController.isControlled(mob) ? NavigationController.commandedSpeed(mob) : Math.max(0.1, original.m_24999_()));
            control.m_8126_();
            return;
        }
        original.m_8126_();
    }

    /**
     * When the next node is a climbable block below the unit and an open
     * trapdoor above it blocks the unit's body, steers the unit clear of the
     * trapdoor's collision parts and jumps it from the ground at hatch level.
     */
    private static boolean enterOpenHatch(Mob mob, Path path, MoveControl original) {
        // A stored entry is discarded when the path object changes, more than 30 has passed on
        // m_46467_ since it began, or the unit is more than 0.2 below the hatch, so the checks
        // below run afresh.
        HatchEntry entry = ENTRIES.get(mob);
        if (entry != null && (entry.path != path || mob.m_9236_().m_46467_() - entry.started > 30L
                || mob.m_20186_() < entry.hatch.m_123342_() - 0.2)) {
            ENTRIES.remove(mob);
            entry = null;
        }
        BlockPos next = path.m_77400_();
        if (entry == null) {
            // A new entry needs a climbable next node more than 0.35 below the unit, a
            // TrapDoorBlock with f_57514_ set directly above it, and the unit between 0.2 below
            // and 1.2 above that trapdoor.
            if (!climbable(mob, next) || next.m_123342_() >= mob.m_20186_() - 0.35) {
                return false;
            }
            BlockPos hatch = next.m_7494_();
            BlockState state = mob.m_9236_().m_8055_(hatch);
            if (!(state.m_60734_() instanceof TrapDoorBlock)
                    || !state.m_61143_(TrapDoorBlock.f_57514_)
                    || mob.m_20186_() < hatch.m_123342_() - 0.2
                    || mob.m_20186_() > hatch.m_123342_() + 1.2) {
                return false;
            }
            // The unit's box is swept towards the hatch centre and inflated by 0.001; the maneuver
            // starts only when that sweep hits a trapdoor collision part, and shifts beyond 2.25
            // on m_165925_ are ignored.
            Vec3 target = Vec3.m_82539_(hatch);
            Vec3 shift = new Vec3(target.f_82479_ - mob.m_20185_(), 0.0, target.f_82481_ - mob.m_20189_());
            if (shift.m_165925_() > 2.25) {
                return false;
            }
            AABB swept = mob.m_20191_().m_82369_(shift).m_82406_(0.001);
            boolean blocked = state.m_60812_(mob.m_9236_(), hatch).m_83299_().stream()
                    .anyMatch(box -> box.m_82338_(hatch).m_82381_(swept));
            if (!blocked) {
                return false;
            }
            entry = new HatchEntry(path, hatch.m_7949_(), mob.m_9236_().m_46467_());
            ENTRIES.put(mob, entry);
        }
        // Each part thinner than 0.5 on an axis pushes the aim point off its face by half the
        // unit's width plus 0.01. With a part spanning z 0 to 0.2 and width 0.6, z becomes the
        // block's z plus max(0.5, 0.2 + 0.3 + 0.01) = 0.51; a part on the far side pulls the point
        // back with Math.min.
        BlockPos hatch = entry.hatch;
        double x = hatch.m_123341_() + 0.5;
        double z = hatch.m_123343_() + 0.5;
        double half = mob.m_20205_() / 2.0F;
        for (AABB part : mob.m_9236_().m_8055_(hatch).m_60812_(mob.m_9236_(), hatch).m_83299_()) {
            if (part.m_82385_() < 0.5) {
                z = part.f_82290_ < 0.5 ? Math.max(z, hatch.m_123343_() + part.f_82293_ + half + 0.01)
                        : Math.min(z, hatch.m_123343_() + part.f_82290_ - half - 0.01);
            }
            if (part.m_82362_() < 0.5) {
                x = part.f_82288_ < 0.5 ? Math.max(x, hatch.m_123341_() + part.f_82291_ + half + 0.01)
                        : Math.min(x, hatch.m_123341_() + part.f_82288_ - half - 0.01);
            }
        }
        // Aims 1.05 above the hatch block. The jump fires only when the unit is at most 0.05 above
        // hatch level, its vertical motion is not upward, and a box 0.025 under it collides with
        // something.
        original.m_6849_(x, hatch.m_123342_() + 1.05, z,
                NavigationController.isControlled(mob) ? NavigationController.commandedSpeed(mob)
                        : Math.max(0.1, original.m_24999_()));
        original.m_8126_();
        if (mob.m_20186_() <= hatch.m_123342_() + 0.05
                && mob.m_20184_().f_82480_ <= 0.0
                && mob.m_9236_().m_186434_(mob, mob.m_20191_().m_82386_(0.0, -0.025, 0.0).m_82406_(0.001))
                        .iterator().hasNext()) {
            ((ManagedJumpAccess) mob).hyrm$jumpFromGround();
        }
        return true;
    }

    /**
     * When leaving a ladder towards a non-climbable next node, lifts the unit
     * straight up to the exit height first and only then moves it horizontally.
     */
    private static boolean clearLadderExit(Mob mob, Path path) {
        BlockPos next = path.m_77400_();
        Exit exit = EXITS.get(mob);
        // The stored exit is kept only for the same path object and next node and for at most 80
        // after it started.
        if (exit != null && (exit.path != path || !exit.target.equals(next)
                || mob.m_9236_().m_46467_() - exit.started > 80L)) {
            EXITS.remove(mob);
            exit = null;
        }
        // No exit is needed while the next node is still climbable or a ladder traversal cell, and
        // a new exit starts only when the unit is in or just above a climbable block.
        if (climbable(mob, next) || VerticalTraversalHelper.isLadderTraversalCell(mob.m_9236_(), next)) {
            return false;
        }
        if (exit == null && !climbable(mob, mob.m_20183_()) && !climbable(mob, mob.m_20183_().m_7495_())) {
            return false;
        }
        Vec3 target = ManagedGroundNodeEvaluator.movementPoint(mob, path, path.m_77399_());
        Vec3 delta = target.m_82546_(mob.m_20182_());
        // Because && binds tighter than ||, the limit of 0.3 below the target applies only before
        // an exit exists, while the 1.5 height limit and the 4.0 bound on m_165925_ apply on every
        // call.
        if (exit == null && delta.f_82480_ < -0.3 || delta.f_82480_ > 1.5 || delta.m_165925_() > 4.0) {
            return false;
        }
        // The lift height is computed once and then reused from the stored exit; if the box
        // stretched up to it hits anything, the method gives up and no new exit is stored.
        double liftY = exit == null ? exitHeight(mob, path, target) : exit.liftY;
        boolean clearUp = !mob.m_9236_().m_186434_(mob,
                mob.m_20191_().m_82363_(0.0, Math.max(0.0, liftY - mob.m_20186_()), 0.0).m_82406_(0.001)).iterator().hasNext();
        if (!clearUp) {
            return false;
        }
        if (exit == null) {
            EXITS.put(mob, new Exit(path, next.m_7949_(), liftY, mob.m_9236_().m_46467_()));
        }
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
        // Reaching the target horizontally at or above its height ends the exit and lets the other
        // branches take over.
        if (horizontal.m_82556_() < 0.0025 && mob.m_20186_() >= target.f_82480_) {
            EXITS.remove(mob);
            return false;
        }
        // Motion stays vertical, at most 0.2 per call, until the unit is within 0.01 of liftY,
        // then becomes horizontal at up to 0.12 towards the target. For liftY 65.3 from a height
        // of 64.9, roughly two calls of 0.2 lift it before any sideways motion.
        double remainingLift = liftY - mob.m_20186_();
        double horizontalSpeed = remainingLift > 0.01 ? 0.0 : Math.min(0.12, horizontal.m_82553_());
        horizontal = horizontal.m_82541_().m_82490_(horizontalSpeed);
        mob.m_21570_(0.0F);
        mob.m_21564_(0.0F);
        mob.m_21567_(0.0F);
        mob.m_6862_(false);
        mob.m_20334_(horizontal.f_82479_, remainingLift > 0.01 ? Math.min(0.2, remainingLift) : 0.0, horizontal.f_82481_);
        return true;
    }

    /**
     * Height needed to pass over open trapdoor panels next to climbable blocks
     * along the last path nodes that intersect the corridor to the target.
     */
    private static double exitHeight(Mob mob, Path path, Vec3 target) {
        // Starts at the target height and raises it to 0.01 above the top of any open trapdoor
        // part, next to a climbable block, that crosses the corridor. The corridor is the unit's
        // box moved to the target height and stretched horizontally to the target. Only the up to
        // three nodes before the current index, each with the block above it, are checked;
        // positions failing m_46805_ are skipped.
        double height = target.f_82480_;
        Vec3 delta = target.m_82546_(mob.m_20182_());
        AABB corridor = mob.m_20191_().m_82386_(0.0, delta.f_82480_, 0.0)
                .m_82363_(delta.f_82479_, 0.0, delta.f_82481_).m_82406_(0.001);
        for (int i = Math.max(0, path.m_77399_() - 3); i < path.m_77399_(); i++) {
            BlockPos node = path.m_77396_(i);
            for (BlockPos pos : List.of(node, node.m_7494_())) {
                if (!mob.m_9236_().m_46805_(pos)) {
                    continue;
                }
                BlockState state = mob.m_9236_().m_8055_(pos);
                if (!(state.m_60734_() instanceof TrapDoorBlock) || !state.m_61143_(TrapDoorBlock.f_57514_)
                        || !(climbable(mob, pos.m_7495_()) || climbable(mob, pos.m_7494_()))) {
                    continue;
                }
                for (AABB part : state.m_60812_(mob.m_9236_(), pos).m_83299_()) {
                    AABB panel = part.m_82338_(pos);
                    if (panel.m_82381_(corridor)) {
                        height = Math.max(height, panel.f_82292_ + 0.01);
                    }
                }
            }
        }
        return height;
    }

    /**
     * When the next node is a climbable block below the unit, shifts the unit
     * horizontally clear of that block's collision parts and drops it once
     * it is aligned and the space below is free.
     */
    private static boolean descendWideBody(Mob mob, Path path) {
        // Handles only a climbable next node more than 0.35 below the unit with a non-empty
        // collision shape.
        BlockPos next = path.m_77400_();
        if (next.m_123342_() >= mob.m_20186_() - 0.35 || !climbable(mob, next)) {
            return false;
        }
        VoxelShape shape = mob.m_9236_().m_8055_(next).m_60812_(mob.m_9236_(), next);
        if (shape.m_83281_()) {
            return false;
        }
        AABB body = mob.m_20191_();
        List<AABB> parts = shape.m_83299_();
        // The aim point starts at the block centre and is pushed off thin parts as in
        // enterOpenHatch, using the body box's size on each axis; if no part moves it, the
        // ladder-aware control takes over.
        double x = next.m_123341_() + 0.5;
        double z = next.m_123343_() + 0.5;
        for (AABB part : parts) {
            if (part.m_82385_() < 0.5) {
                z = part.f_82290_ < 0.5 ? Math.max(z, next.m_123343_() + part.f_82293_ + body.m_82385_() / 2.0 + 0.01)
                        : Math.min(z, next.m_123343_() + part.f_82290_ - body.m_82385_() / 2.0 - 0.01);
            }
            if (part.m_82362_() < 0.5) {
                x = part.f_82288_ < 0.5 ? Math.max(x, next.m_123341_() + part.f_82291_ + body.m_82362_() / 2.0 + 0.01)
                        : Math.min(x, next.m_123341_() + part.f_82288_ - body.m_82362_() / 2.0 - 0.01);
            }
        }
        if (Math.abs(x - (next.m_123341_() + 0.5)) < 0.001 && Math.abs(z - (next.m_123343_() + 0.5)) < 0.001) {
            return false;
        }
        double dx = x - mob.m_20185_();
        double dz = z - mob.m_20189_();
        // Gives up beyond 1.5 horizontally; offsets longer than 0.1 are scaled to a 0.1 step,
        // shorter ones are used as they are so the unit lands on the point.
        if (dx * dx + dz * dz > 2.25) {
            return false;
        }
        Vec3 horizontal = new Vec3(dx, 0.0, dz);
        if (horizontal.m_82556_() > 0.01) {
            horizontal = horizontal.m_82541_().m_82490_(0.1);
        }
        AABB aligned = body.m_82386_(x - mob.m_20185_(), 0.0, z - mob.m_20189_());
        boolean clearDown = !mob.m_9236_().m_186434_(mob, aligned.m_82363_(0.0, -0.3, 0.0).m_82406_(0.001)).iterator().hasNext();
        // The 0.3 drop happens only once the unit is within 0.02 of the aim point and the aligned
        // box extended 0.3 downward hits nothing; until then vertical motion is zero.
        double vertical = dx * dx + dz * dz < 0.0004 && clearDown ? -0.3 : 0.0;
        mob.m_21570_(0.0F);
        mob.m_21564_(0.0F);
        mob.m_21567_(0.0F);
        mob.m_6862_(false);
        mob.m_20334_(horizontal.f_82479_, vertical, horizontal.f_82481_);
        return true;
    }

    /**
     * Positions failing m_46805_ count as not climbable, so their block state is not read.
     */
    private static boolean climbable(Mob mob, BlockPos pos) {
        return mob.m_9236_().m_46805_(pos)
                && VerticalTraversalHelper.isPathfindingClimbable(mob.m_9236_().m_8055_(pos));
    }
}
