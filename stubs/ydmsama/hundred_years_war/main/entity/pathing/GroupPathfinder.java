// Stand-in for the Hundred Years War mod's GroupPathfinder (not the real class): an incremental A* search over a node evaluator, able to join a route already found.
package ydmsama.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;

public class GroupPathfinder implements AutoCloseable {
    public enum Status {
        IN_PROGRESS,
        FOUND,
        MERGED,
        NOT_FOUND
    }

    /** A route already known from nodes.get(index) on, and whether it reached its goal. */
    public static final class IntersectionResult {
        private final List<BlockPos> nodes;
        private final int index;
        private final boolean reached;

        public IntersectionResult(List<BlockPos> nodes, int index, boolean reached) {
            this.nodes = List.copyOf(nodes);
            this.index = index;
            this.reached = reached;
        }

        public List<BlockPos> getNodes() {
            return nodes;
        }

        public int getIndex() {
            return index;
        }

        public boolean isReached() {
            return reached;
        }
    }

    private record Step(BlockPos pos, Node node, Step parent, double cost, double estimate) {
    }

    private final NodeEvaluator evaluator;
    private final BlockPos target;
    private final int nodeLimit;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final int minY;
    private final int maxY;
    private final int goalTolerance;
    private final Function<Node, IntersectionResult> intersections;
    private final PriorityQueue<Step> open = new PriorityQueue<>(Comparator.comparingDouble(Step::estimate));
    private final Map<BlockPos, Double> bestCost = new HashMap<>();
    private final Set<BlockPos> closed = new HashSet<>();
    private final Node[] neighbours = new Node[32];
    private Status status = Status.IN_PROGRESS;
    private Step end;
    private Step closest;
    private IntersectionResult intersection;
    private int expanded;

    /** goalTolerance: how many blocks (per axis) from the target count as arrived; the bounds are inclusive. */
    public GroupPathfinder(NodeEvaluator evaluator, Node start, BlockPos target, int nodeLimit, int minX, int maxX,
            int minZ, int maxZ, int minY, int maxY, int goalTolerance,
            Function<Node, IntersectionResult> intersections) {
        this.evaluator = evaluator;
        this.target = target;
        this.nodeLimit = nodeLimit;
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.minY = minY;
        this.maxY = maxY;
        this.goalTolerance = goalTolerance;
        this.intersections = intersections;
        BlockPos origin = start.m_77288_();
        Step first = new Step(origin, start, null, 0.0D, distance(origin, target));
        open.add(first);
        bestCost.put(origin, 0.0D);
        closest = first;
    }

    /** Expands at most work nodes and says where the search stands. */
    public Status step(int work) {
        for (int i = 0; i < work && status == Status.IN_PROGRESS; i++) {
            Step current = open.poll();
            if (current == null) {
                status = Status.NOT_FOUND;
                break;
            }
            if (!closed.add(current.pos())) {
                continue;
            }
            expanded++;
            if (distance(current.pos(), target) < distance(closest.pos(), target)) {
                closest = current;
            }
            IntersectionResult joined = intersections == null ? null : intersections.apply(current.node());
            if (joined != null) {
                intersection = joined;
                end = current;
                status = Status.MERGED;
                break;
            }
            if (arrived(current.pos())) {
                end = current;
                status = Status.FOUND;
                break;
            }
            if (expanded >= nodeLimit) {
                status = Status.NOT_FOUND;
                break;
            }
            int count = evaluator.m_6065_(neighbours, current.node());
            for (int n = 0; n < count; n++) {
                Node next = neighbours[n];
                BlockPos pos = next.m_77288_();
                if (!inside(pos) || closed.contains(pos)) {
                    continue;
                }
                double cost = current.cost() + distance(current.pos(), pos);
                Double known = bestCost.get(pos);
                if (known == null || cost < known) {
                    bestCost.put(pos, cost);
                    open.add(new Step(pos, next, current, cost, cost + distance(pos, target)));
                }
            }
        }
        return status;
    }

    public Status getStatus() {
        return status;
    }

    /** The found route, or the route to the node nearest the target when none was found. */
    public List<BlockPos> buildPath() {
        Step last = end != null ? end : closest;
        if (last == null) {
            return List.of();
        }
        List<BlockPos> nodes = new ArrayList<>();
        for (Step step = last; step != null; step = step.parent()) {
            nodes.add(step.pos());
        }
        Collections.reverse(nodes);
        return nodes;
    }

    public IntersectionResult getIntersection() {
        return intersection;
    }

    @Override
    public void close() {
        open.clear();
        bestCost.clear();
        closed.clear();
    }

    private boolean arrived(BlockPos pos) {
        return Math.abs(pos.m_123341_() - target.m_123341_()) <= goalTolerance
                && Math.abs(pos.m_123342_() - target.m_123342_()) <= goalTolerance
                && Math.abs(pos.m_123343_() - target.m_123343_()) <= goalTolerance;
    }

    private boolean inside(BlockPos pos) {
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX
                && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ
                && pos.m_123342_() >= minY && pos.m_123342_() <= maxY;
    }

    private static double distance(BlockPos a, BlockPos b) {
        return Math.sqrt(a.m_123331_(b));
    }
}
