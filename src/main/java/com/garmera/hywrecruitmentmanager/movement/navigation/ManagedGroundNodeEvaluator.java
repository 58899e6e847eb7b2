/*
 * Plans ground paths for mobs whose footprint can cover several blocks, building on the
 * ladder-aware base evaluator. Block types are reclassified so that behaviour settings decide
 * doors, fence gates and trapdoors, and so that blocks in two tags become OPEN when the tree probe
 * allows them. Each candidate cell is then tested by placing the mob's box on a floor, taken as
 * the highest support under its width×width footprint. Floors for the evaluator's own region are
 * cached until the region and mob are set again, and the tree probe is rebuilt at that point.
 * Neighbour generation adds ladder entry nodes and drops moves through trapdoors the mob may not
 * open, while static helpers reuse the same floor rules to adjust movement points and clearance
 * points.
 */
package com.garmera.hywrecruitmentmanager.movement.navigation;

import com.garmera.hywrecruitmentmanager.breaking.BreakThroughService;
import com.garmera.hywrecruitmentmanager.breaking.TreeClearingRules;
import com.garmera.hywrecruitmentmanager.editor.data.EntityBehavior;
import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mounts.MountService;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import ydmsama.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import ydmsama.hundred_years_war.main.entity.navigation.TrapdoorPathingHelper;
import ydmsama.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import ydmsama.hundred_years_war.main.entity.pathing.PathSurfaceSupport;

public final class ManagedGroundNodeEvaluator extends LadderAwareNodeEvaluator {
    /**
     * Floor heights keyed by the packed long from m_121878_ and filled lazily by plannedFloor; NaN
     * is the default return value and marks a cache miss.
     */
    private final Long2DoubleOpenHashMap floors = new Long2DoubleOpenHashMap();
    /**
     * Null when tree clearing is off for the current mob or its level is not a ServerLevel, which
     * turns off every tree-related shortcut.
     */
    private TreeClearingRules.Probe treeProof;

    @Override
    public void m_6028_(PathNavigationRegion region, Mob mob) {
        // The cache is cleared here because a new region can hold different blocks at the same
        // packed position. The NaN default is set again so that get() signals a miss.
        floors.clear();
        floors.defaultReturnValue(Double.NaN);
        super.m_6028_(region, mob);
        // Built after super runs, so it reflects the mob passed in this call.
        treeProof = BreakThroughService.treeEnabled(mob) && mob.m_9236_() instanceof ServerLevel server
                ? new TreeClearingRules.Probe(server)
                : null;
    }

    /**
     * Requires both the evaluator's mob and the probe, so it is false whenever the probe is null.
     */
    private boolean plannedTree(BlockPos position) {
        return f_77313_ != null && treeProof != null && treeProof.permits(position);
    }

    private double plannedFloor(BlockGetter getter, BlockPos position) {
        // Only reads through f_77312_ are cached. Any other getter may see different blocks, so
        // its floors are computed fresh each time and never stored.
        if (getter != f_77312_) {
            return footprintFloor(getter, position, f_77313_);
        }
        double floor = floors.get(position.m_121878_());
        // A computed NaN is stored but still reads as a miss, so it is recomputed on every lookup.
        if (Double.isNaN(floor)) {
            floor = footprintFloor(getter, position, f_77313_);
            floors.put(position.m_121878_(), floor);
        }
        return floor;
    }

    @Override
    public BlockPathTypes m_8086_(BlockGetter getter, int x, int y, int z) {
        var position = new BlockPos(x, y, z);
        BlockState state = getter.m_8055_(position);
        // Blocks in either tag that the probe permits are reported as OPEN before any other rule
        // runs, so the path can pass through them.
        if (state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)) {
            if (plannedTree(position)) {
                return BlockPathTypes.OPEN;
            }
        }
        // The rule applies when the block Blocks.f_152499_ is in the cell or directly under it.
        // The mob's m_154255_ test alone then decides between WALKABLE and BLOCKED.
        if (f_77313_ != null
                && (state.m_60713_(Blocks.f_152499_)
                        || getter.m_8055_(position.m_7495_()).m_60713_(Blocks.f_152499_))) {
            return PowderSnowBlock.m_154255_(f_77313_) ? BlockPathTypes.WALKABLE : BlockPathTypes.BLOCKED;
        }
        EntityBehavior behavior = NativeTemplateSettings.behavior(f_77313_);
        // Only applies when the door's f_52727_ property is false. Iron doors follow openIronDoors
        // and all other doors follow openDoors.
        if (state.m_60734_() instanceof DoorBlock && !state.m_61143_(DoorBlock.f_52727_)) {
            boolean open = ManagedIronPassages.ironDoor(state) ? behavior.openIronDoors() : behavior.openDoors();
            // DOOR_WOOD_CLOSED is returned for a door the mob may open, so the base evaluator
            // treats it as a passable door.
            return open ? BlockPathTypes.DOOR_WOOD_CLOSED : BlockPathTypes.BLOCKED;
        }
        // Gates whose f_53341_ property is false block the path unless openFenceGates allows them.
        // Otherwise the base classification applies.
        if (state.m_60734_() instanceof FenceGateBlock
                && !state.m_61143_(FenceGateBlock.f_53341_)
                && !behavior.openFenceGates()) {
            return BlockPathTypes.BLOCKED;
        }
        return super.m_8086_(getter, x, y, z);
    }

    @Override
    public Node m_7171_() {
        // Start nodes for mobs whose m_20205_ is below 1.0 are returned unchanged. Larger mobs get
        // their x and z replaced by destinationNode's footprint corner, while the y of the base
        // start node is kept.
        Node start = super.m_7171_();
        if (start == null || f_77313_.m_20205_() < 1.0f) {
            return start;
        }
        BlockPos destination = destinationNode(f_77312_, f_77313_, f_77313_.m_20182_());
        Node adjusted = m_5676_(destination.m_123341_(), start.f_77272_, destination.m_123343_());
        // Type and malus are recomputed because the node at the shifted corner may lie on
        // different blocks than the base start node.
        adjusted.f_77282_ = m_7209_(
                f_77312_,
                adjusted.f_77271_,
                adjusted.f_77272_,
                adjusted.f_77273_,
                f_77313_);
        adjusted.f_77281_ = f_77313_.m_21439_(adjusted.f_77282_);
        return adjusted;
    }

    @Override
    public BlockPathTypes m_7209_(BlockGetter getter, int x, int y, int z, Mob mob) {
        // Footprint side in cells. If m_20205_ is 0.6, the code computes m_14143_(1.6) and uses at
        // least 1.
        int width = Math.max(1, Mth.m_14143_(mob.m_20205_() + 1.0f));
        // For mobs that fail m_154255_, any cell of the footprint containing Blocks.f_152499_, or
        // resting on it, blocks the whole node.
        if (!PowderSnowBlock.m_154255_(mob)) {
            BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
            BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
            for (int xi = 0; xi < width; ++xi) {
                for (int zi = 0; zi < width; ++zi) {
                    cell.m_122178_(x + xi, y, z + zi);
                    below.m_122178_(x + xi, y - 1, z + zi);
                    if (getter.m_8055_(cell).m_60713_(Blocks.f_152499_)
                            || getter.m_8055_(below).m_60713_(Blocks.f_152499_)) {
                        return BlockPathTypes.BLOCKED;
                    }
                }
            }
        }
        if (blockedLadderTrapdoor(getter, new BlockPos(x, y, z), mob)) {
            return BlockPathTypes.BLOCKED;
        }
        BlockPathTypes result = super.m_7209_(getter, x, y, z, mob);
        // Negative malus, doors, water and lava keep the base result without the box test, since
        // they are not plain ground cells.
        if (mob.m_21439_(result) < 0.0f
                || result == BlockPathTypes.WALKABLE_DOOR
                || result == BlockPathTypes.WATER
                || result == BlockPathTypes.WATER_BORDER
                || result == BlockPathTypes.LAVA) {
            return result;
        }
        if (!(getter instanceof CollisionGetter collisionGetter)) {
            return result;
        }
        BlockPos position = new BlockPos(x, y, z);
        // Climbable cells and trapdoors next to a ladder skip the box test, which would otherwise
        // collide with the ladder blocks themselves.
        if (VerticalTraversalHelper.isPathfindingClimbable(getter.m_8055_(position))
                || ladderTrapdoor(getter, position)) {
            return result;
        }
        // Only the evaluator's own mob uses the cache, because cached floors were computed with
        // its footprint.
        double floor = mob == f_77313_
                ? plannedFloor(getter, position)
                : footprintFloor(getter, position, mob);
        // The box is centred on the footprint. If m_20205_ is 1.4, then (int) 2.4 = 2, the centre
        // is x + 1.0 and the half width is 0.7, so the box spans x + 0.3 to x + 1.7.
        double centerX = x + (int) (mob.m_20205_() + 1.0f) * 0.5;
        double centerZ = z + (int) (mob.m_20205_() + 1.0f) * 0.5;
        double halfWidth = mob.m_20205_() * 0.5;
        AABB box = new AABB(
                        centerX - halfWidth,
                        floor,
                        centerZ - halfWidth,
                        centerX + halfWidth,
                        floor + mob.m_20206_(),
                        centerZ + halfWidth)
                .m_82406_(0.001);
        if (treeProof == null) {
            // Any collision reported by m_186434_ blocks the node.
            return collisionGetter.m_186434_(mob, box).iterator().hasNext()
                    ? BlockPathTypes.BLOCKED
                    : result;
        }
        // When a probe exists, the collision query is replaced by a block scan. Blocks overlapping
        // the box pass only if the probe permits them.
        return clearPlannedTrees(mob, box, treeProof) ? result : BlockPathTypes.BLOCKED;
    }

    private static boolean clearPlannedTrees(
            Mob mob,
            AABB box,
            TreeClearingRules.Probe proof) {
        // Boxes with a non-finite value, or where the product of the three values exceeds 512, are
        // refused before any block is read, which bounds the scan.
        if (!Double.isFinite(box.m_82309_())
                || box.m_82362_() * box.m_82376_() * box.m_82385_() > 512.0) {
            return false;
        }
        int examined = 0;
        for (BlockPos position : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            // This second cap of 512 positions also stops the scan. A position failing m_46805_ or
            // outside the m_6857_ bounds makes the result false instead of skipping that position.
            if (++examined > 512
                    || !mob.m_9236_().m_46805_(position)
                    || !mob.m_9236_().m_6857_().m_61937_(position)) {
                return false;
            }
            VoxelShape shape = mob.m_9236_().m_8055_(position)
                    .m_60812_(mob.m_9236_(), position);
            // Each local shape box is moved to the block's position before testing overlap, so
            // blocks whose shapes do not reach the planned volume are ignored even if the probe
            // refuses them.
            boolean hitsPlannedVolume = shape.m_83299_()
                    .stream()
                    .anyMatch(local -> local.m_82338_(position).m_82381_(box));
            if (hitsPlannedVolume && !proof.permits(position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts a travel target if MountService already allows it. Otherwise the target is accepted
     * only when tree clearing is on, the level is a ServerLevel, and every block blocking the
     * grown travel bounds is permitted by a fresh probe.
     */
    public static boolean clearTravelOrTrees(Mob mob, Vec3 target) {
        if (MountService.clearTravel(mob, target)) {
            return true;
        }
        return BreakThroughService.treeEnabled(mob)
                && mob.m_9236_() instanceof ServerLevel server
                && clearPlannedTrees(
                        mob,
                        MountService.travelBounds(mob, target).m_82406_(0.001),
                        new TreeClearingRules.Probe(server));
    }

    @Override
    public int m_6065_(Node[] outputs, Node origin) {
        // The base neighbours come first. Ladder entries are appended after them, and the whole
        // list is then filtered in place.
        int count = super.m_6065_(outputs, origin);
        int kept = 0;
        for (var direction : Direction.Plane.HORIZONTAL) {
            // Each horizontal side is tried at the same level and one block lower. The count <
            // outputs.length guard stops appends once the array is full.
            for (int drop = 0; drop <= 1 && count < outputs.length; ++drop) {
                BlockPos entryPosition = origin.m_77288_().m_121945_(direction).m_6625_(drop);
                if (!VerticalTraversalHelper.isPassableLadderEntry(
                        f_77312_, entryPosition, Math.max(1, Mth.m_14167_(f_77313_.m_20206_())))) {
                    continue;
                }
                Node entry = m_5676_(
                        entryPosition.m_123341_(),
                        entryPosition.m_123342_(),
                        entryPosition.m_123343_());
                boolean duplicate = false;
                // Nodes are compared by identity, so an entry node that the base pass already
                // produced is not added twice.
                for (int index = 0; index < count; ++index) {
                    if (outputs[index] == entry) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate && !entry.f_77279_) {
                    // Entries get type OPEN and zero malus before m_77626_ judges them against the
                    // origin.
                    entry.f_77282_ = BlockPathTypes.OPEN;
                    entry.f_77281_ = 0.0f;
                    if (m_77626_(entry, origin)) {
                        outputs[count++] = entry;
                    }
                }
            }
        }
        // kept never exceeds index, so survivors can be written back into the same array without
        // overwriting unread candidates.
        for (int index = 0; index < count; ++index) {
            Node candidate = outputs[index];
            boolean rejected = blockedLadderTrapdoor(
                    f_77312_, candidate.m_77288_(), f_77313_);
            boolean verticalEdge = !rejected
                    && candidate.f_77271_ == origin.f_77271_
                    && candidate.f_77273_ == origin.f_77273_
                    && candidate.f_77272_ != origin.f_77272_;
            if (verticalEdge) {
                // A straight vertical move checks every cell of the column between both ends,
                // inclusive. For example, a move from y 10 to y 13 tests y 10, 11, 12 and 13 at
                // the origin's x and z.
                for (int y = Math.min(origin.f_77272_, candidate.f_77272_);
                        y <= Math.max(origin.f_77272_, candidate.f_77272_);
                        ++y) {
                    if (blockedLadderTrapdoor(
                            f_77312_,
                            new BlockPos(origin.f_77271_, y, origin.f_77273_),
                            f_77313_)) {
                        rejected = true;
                        break;
                    }
                }
            }
            // Ladder moves are rejected when the body swept between both nodes touches a trapdoor it cannot open.
            if (!rejected
                    && (VerticalTraversalHelper.isLadderTraversalCell(
                            f_77312_, origin.m_77288_())
                    || VerticalTraversalHelper.isLadderTraversalCell(
                            f_77312_, candidate.m_77288_()))) {
                // The swept box runs from the block centres of both nodes, widened by half of
                // m_20205_ and raised by m_20206_ above the higher node.
                double mobR = f_77313_.m_20205_() / 2.0f;
                AABB box = new AABB(
                                Math.min(origin.f_77271_, candidate.f_77271_)
                                        + 0.5 - mobR,
                                Math.min(origin.f_77272_, candidate.f_77272_),
                                Math.min(origin.f_77273_, candidate.f_77273_)
                                        + 0.5 - mobR,
                                Math.max(origin.f_77271_, candidate.f_77271_)
                                        + 0.5 + mobR,
                                Math.max(origin.f_77272_, candidate.f_77272_)
                                        + f_77313_.m_20206_(),
                                Math.max(origin.f_77273_, candidate.f_77273_)
                                        + 0.5 + mobR)
                        .m_82406_(0.001);
                for (BlockPos position : BlockPos.m_121940_(
                        BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                        BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
                    if (blockedLadderTrapdoor(f_77312_, position, f_77313_)) {
                        rejected = true;
                        break;
                    }
                }
            }
            if (!rejected) {
                outputs[kept++] = candidate;
            }
        }
        return kept;
    }

    /**
     * True only for a trapdoor with a climbable block directly below or above it.
     */
    private static boolean ladderTrapdoor(BlockGetter getter, BlockPos position) {
        return getter.m_8055_(position).m_60734_() instanceof TrapDoorBlock
                && (VerticalTraversalHelper.isPathfindingClimbable(
                        getter.m_8055_(position.m_7495_()))
                || VerticalTraversalHelper.isPathfindingClimbable(
                        getter.m_8055_(position.m_7494_())));
    }

    /**
     * Only a trapdoor next to a ladder whose f_57514_ property is false can block. Iron ones
     * follow openIronTrapdoors, while others need both the isHandOpenableTrapdoor check and
     * openTrapdoors.
     */
    private static boolean blockedLadderTrapdoor(
            BlockGetter getter, BlockPos position, Mob mob) {
        BlockState state = getter.m_8055_(position);
        if (!(state.m_60734_() instanceof TrapDoorBlock)
                || state.m_61143_(TrapDoorBlock.f_57514_)
                || !ladderTrapdoor(getter, position)) {
            return false;
        }
        if (ManagedIronPassages.ironTrapdoor(state)) {
            return !NativeTemplateSettings.behavior(mob).openIronTrapdoors();
        }
        return !TrapdoorPathingHelper.isHandOpenableTrapdoor(state)
                || !NativeTemplateSettings.behavior(mob).openTrapdoors();
    }

    @Override
    protected double m_142213_(BlockPos position) {
        // When the m_77361_ check holds and the cell has fluid in tag f_13131_, the base rule is
        // used. All other cells use the cached footprint floor.
        if (m_77361_() && f_77312_.m_6425_(position).m_205070_(FluidTags.f_13131_)) {
            return super.m_142213_(position);
        }
        return plannedFloor(f_77312_, position);
    }

    private static double footprintFloor(BlockGetter getter, BlockPos node, Mob mob) {
        // Starts from the node's own cell and takes the maximum over the width×width cells, so the
        // highest support under any part of the body wins. If the width is 2, four cells are read.
        double floor = supportedFloor(getter, node);
        int width = Math.max(1, Mth.m_14143_(mob.m_20205_() + 1.0f));
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int x = 0; x < width; ++x) {
            for (int z = 0; z < width; ++z) {
                if (x == 0 && z == 0) {
                    continue;
                }
                position.m_122178_(node.m_123341_() + x,
                        node.m_123342_(), node.m_123343_() + z);
                floor = Math.max(floor, supportedFloor(getter, position));
            }
        }
        // For mobs passing m_154255_, Blocks.f_152499_ counts as ground. In a cell it raises the
        // floor to y + 1, and in the block below it raises the floor to y.
        if (PowderSnowBlock.m_154255_(mob)) {
            BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
            for (int x = 0; x < width; ++x) {
                for (int z = 0; z < width; ++z) {
                    position.m_122178_(node.m_123341_() + x,
                            node.m_123342_(), node.m_123343_() + z);
                    below.m_122178_(position.m_123341_(),
                            position.m_123342_() - 1, position.m_123343_());
                    if (getter.m_8055_(position).m_60713_(Blocks.f_152499_)) {
                        floor = Math.max(floor, position.m_123342_() + 1.0);
                    } else if (getter.m_8055_(below).m_60713_(Blocks.f_152499_)) {
                        floor = Math.max(floor, position.m_123342_());
                    }
                }
            }
        }
        return floor;
    }

    public static Vec3 movementPoint(Mob mob, Path path, int index) {
        // The base point is kept for mobs not using GroundPathNavigation, for cells with f_13131_
        // fluid, and for climbable, ladder trapdoor or ladder entry cells.
        Vec3 point = path.m_77382_(mob, index);
        if (!(mob.m_21573_() instanceof GroundPathNavigation)) {
            return point;
        }
        BlockPos node = path.m_77396_(index);
        if (mob.m_9236_().m_6425_(node).m_205070_(FluidTags.f_13131_)) {
            return point;
        }
        if (VerticalTraversalHelper.isPathfindingClimbable(
                mob.m_9236_().m_8055_(node))
                || ladderTrapdoor(mob.m_9236_(), node)
                || VerticalTraversalHelper.isPassableLadderEntry(
                        mob.m_9236_(), node,
                        Math.max(1, Mth.m_14167_(mob.m_20206_())))) {
            return point;
        }
        double floor = routeFloor(mob, node);
        // Only the y is replaced, and only when the footprint floor lies within one block of the
        // base point, so large jumps keep the base height.
        if (floor >= point.f_82480_ - 1.0 && floor <= point.f_82480_ + 1.0) {
            return new Vec3(point.f_82479_, floor, point.f_82481_);
        }
        return point;
    }

    public static BlockPos destinationNode(
            BlockGetter getter, Mob mob, Vec3 center) {
        // The corner cell is shifted so that the width×width footprint sits around the centre. For
        // width 1 the x and z offset is 0, and for width 2 it is -0.5.
        int width = Math.max(1, Mth.m_14143_(mob.m_20205_() + 1.0f));
        return new BlockPos(
                Mth.m_14107_(center.f_82479_ - width * 0.5 + 0.5),
                Mth.m_14165_(center.f_82480_ - 0.001),
                Mth.m_14107_(center.f_82481_ - width * 0.5 + 0.5));
    }

    public static Vec3 mountedClearancePoint(Mob mob, Path path, int index) {
        Vec3 point = movementPoint(mob, path, index);
        // Ladder cells keep the movement point, so climbing is never lifted.
        if (VerticalTraversalHelper.isLadderTraversalCell(
                mob.m_9236_(), path.m_77396_(index))) {
            return point;
        }
        return mountedClearancePoint(mob, point);
    }

    public static Vec3 mountedClearancePoint(Mob mob, Vec3 point) {
        if (!(mob.m_21573_() instanceof GroundPathNavigation)
                || VerticalTraversalHelper.isLadderTraversalCell(
                mob.m_9236_(), BlockPos.m_274446_(point))) {
            return point;
        }
        // The search is given up, keeping the point, when the bounds from MountService are
        // non-finite, or when the extent from m_82362_ or m_82385_ exceeds 64.
        AABB body = MountService.travelBounds(mob, point);
        if (!Double.isFinite(body.f_82288_)
                || !Double.isFinite(body.f_82291_)
                || !Double.isFinite(body.f_82290_)
                || !Double.isFinite(body.f_82293_)
                || body.m_82362_() > 64.0 || body.m_82385_() > 64.0) {
            return point;
        }
        // Rises up to max(1.125, step height) are accepted. With step height 0.6 and a point at y
        // 64, supports up to 65.126 may lift it.
        double maxRise = Math.max(1.125, mob.getStepHeight());
        double floor = point.f_82480_;
        int floorY = Mth.m_14165_(point.f_82480_ - 0.001);
        for (int x = Mth.m_14107_(body.f_82288_ + 0.001);
                x <= Mth.m_14107_(body.f_82291_ - 0.001);
                ++x) {
            for (int z = Mth.m_14107_(body.f_82290_ + 0.001);
                    z <= Mth.m_14107_(body.f_82293_ - 0.001);
                    ++z) {
                // Any column failing m_46805_ at floorY makes the whole search keep the original
                // point, rather than raising it from partial data.
                if (!mob.m_9236_().m_46805_(new BlockPos(x, floorY, z))) {
                    return point;
                }
                double tile = PathSurfaceSupport.getSupportedFloorLevel(
                        mob.m_9236_(), new BlockPos(x, floorY, z));
                // Both the supported floor and the centre support floor of each column can raise
                // the result, and only finite values higher than the current floor count.
                if (Double.isFinite(tile) && tile > floor
                        && tile <= point.f_82480_ + maxRise + 0.001) {
                    floor = tile;
                }
                double center = PathSurfaceSupport.getCenterSupportFloorLevel(
                        mob.m_9236_(), new BlockPos(x, floorY, z));
                if (Double.isFinite(center) && center > floor
                        && center <= point.f_82480_ + maxRise + 0.001) {
                    floor = center;
                }
            }
        }
        // The same instance is returned when nothing raised the floor.
        return floor == point.f_82480_
                ? point
                : new Vec3(point.f_82479_, floor, point.f_82481_);
    }

    /**
     * Returns the footprint floor height of a node for ground-navigating mobs,
     * falling back to the node's own Y on ladders or when the floor lies more
     * than one block away.
     */
    public static double routeFloor(Mob mob, BlockPos node) {
        if (!(mob.m_21573_() instanceof GroundPathNavigation)
                || VerticalTraversalHelper.isLadderTraversalCell(mob.m_9236_(), node)) {
            return node.m_123342_();
        }
        // footprintFloor can return NaN through Math.max, and Double.isFinite rejects that as well
        // as infinities.
        double floor = footprintFloor(mob.m_9236_(), node, mob);
        return Double.isFinite(floor)
                && floor >= node.m_123342_() - 1
                && floor <= node.m_123342_() + 1
                ? floor
                : node.m_123342_();
    }

    public static double supportedFloor(BlockGetter getter, BlockPos node) {
        // PathSurfaceSupport is asked first. The base WalkNodeEvaluator rule is used only when it
        // returns NaN.
        double floor = PathSurfaceSupport.getSupportedFloorLevel(getter, node);
        return Double.isNaN(floor) ? WalkNodeEvaluator.m_77611_(getter, node) : floor;
    }
}
