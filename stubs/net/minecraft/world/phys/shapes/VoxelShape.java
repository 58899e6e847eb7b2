// Stand-in for Minecraft's VoxelShape (not the real class): a shape made of boxes, in block-local or world coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public List<AABB> m_83299_() {
        return boxes;
    }

    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) max = Math.max(max, axis.m_6150_(box.f_82291_, box.f_82292_, box.f_82293_));
        return max;
    }

    public VoxelShape m_83216_(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(box -> box.m_82386_(dx, dy, dz)).toList());
    }

    // First face of this block-local shape, placed at pos, that the segment from -> to enters.
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        // Unlike Minecraft, this stub never reports a segment that starts inside the shape, never
        // rejects a near-zero segment, and always sets the hit's inside flag to false.
        BlockHitResult best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (AABB local : boxes) {
            AABB box = local.m_82338_(pos);
            var hit = box.m_82371_(from, to);
            if (hit.isEmpty()) continue;
            double distance = hit.get().m_82557_(from);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new BlockHitResult(hit.get(), face(box, hit.get()), pos, false);
            }
        }
        return best;
    }

    /**
     * Picks the face by testing planes in a fixed order, so a hit on an edge or corner takes the
     * first match, such as UP.
     */
    private static Direction face(AABB box, Vec3 point) {
        double epsilon = 1.0E-6;
        if (Math.abs(point.f_82480_ - box.f_82292_) < epsilon) return Direction.UP;
        if (Math.abs(point.f_82480_ - box.f_82289_) < epsilon) return Direction.DOWN;
        if (Math.abs(point.f_82479_ - box.f_82288_) < epsilon) return Direction.WEST;
        if (Math.abs(point.f_82479_ - box.f_82291_) < epsilon) return Direction.EAST;
        if (Math.abs(point.f_82481_ - box.f_82290_) < epsilon) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
