// Stand-in for Minecraft's PathFinder (not the real class): an A* search over an evaluator's nodes.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    // A route to the nearest reachable goal within maxRange of the start; a partial route when none is reached; null without a start.
    public Path m_77427_(PathNavigationRegion region, Mob mob, Set<BlockPos> goals, float maxRange, int accuracy,
            float searchDepthMultiplier) {
        nodeEvaluator.m_6028_(region, mob);
        try {
            Node start = nodeEvaluator.m_7171_();
            if (start == null || goals.isEmpty()) return null;
            List<Target> targets = new ArrayList<>();
            for (BlockPos goal : goals) targets.add(nodeEvaluator.m_7568_(goal.m_123341_(), goal.m_123342_(), goal.m_123343_()));
            return search(start, targets, goals, maxRange, accuracy, (int) (maxVisitedNodes * searchDepthMultiplier));
        } finally {
            nodeEvaluator.m_6802_();
        }
    }

    private Path search(Node start, List<Target> targets, Set<BlockPos> goals, float maxRange, int accuracy, int budget) {
        // A node is queued again whenever a cheaper cost is found, and stale entries are skipped
        // once it is closed; Minecraft's binary heap instead updates a queued node's cost in
        // place.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(node -> node.costFromStart + node.estimateToGoal));
        start.costFromStart = 0.0F;
        start.estimateToGoal = nearest(start, targets);
        open.add(start);
        Node best = start;
        Node reached = null;
        int visited = 0;
        while (!open.isEmpty() && visited++ < budget) {
            Node current = open.poll();
            if (current.f_77279_) continue;
            current.f_77279_ = true;
            if (current.estimateToGoal < best.estimateToGoal) best = current;
            if (targets.stream().anyMatch(target -> manhattan(current, target) <= accuracy)) {
                reached = current;
                break;
            }
            if (current.distanceTo(start) >= maxRange) continue;
            int count = nodeEvaluator.m_6065_(neighbors, current);
            for (int i = 0; i < count; i++) {
                Node next = neighbors[i];
                float cost = current.costFromStart + current.distanceTo(next) + next.f_77281_;
                if (next.f_77279_ || next.cameFrom != null && cost >= next.costFromStart) continue;
                next.cameFrom = current;
                next.costFromStart = cost;
                next.estimateToGoal = nearest(next, targets) * 1.5F;
                open.add(next);
            }
        }
        Node end = reached != null ? reached : best;
        List<Node> nodes = new ArrayList<>();
        for (Node node = end; node != null; node = node.cameFrom) nodes.add(node);
        Collections.reverse(nodes);
        // The reported goal is whichever goal lies nearest the end node; Minecraft builds a
        // candidate path per target and returns the shortest reached one, or else the one ending
        // closest to its target.
        BlockPos goal = goals.stream().min(Comparator.comparingDouble(pos -> end.m_77288_().m_123331_(pos))).orElse(end.m_77288_());
        return new Path(nodes, goal, reached != null);
    }

    private static float nearest(Node node, List<Target> targets) {
        float nearest = Float.MAX_VALUE;
        for (Target target : targets) nearest = Math.min(nearest, node.distanceTo(target));
        return nearest;
    }

    private static int manhattan(Node a, Node b) {
        return Math.abs(a.f_77271_ - b.f_77271_) + Math.abs(a.f_77272_ - b.f_77272_) + Math.abs(a.f_77273_ - b.f_77273_);
    }
}
