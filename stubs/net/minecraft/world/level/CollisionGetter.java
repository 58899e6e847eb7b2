// Stand-in for Minecraft's CollisionGetter (not the real class): block collision shapes inside a box.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    WorldBorder m_6857_();

    // The collision shapes, in world coordinates, of the blocks that overlap the box.
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.f_82288_ - 1.0E-7) - 1;
        int minY = (int) Math.floor(box.f_82289_ - 1.0E-7) - 1;
        int minZ = (int) Math.floor(box.f_82290_ - 1.0E-7) - 1;
        int maxX = (int) Math.floor(box.f_82291_ + 1.0E-7) + 1;
        int maxY = (int) Math.floor(box.f_82292_ + 1.0E-7) + 1;
        int maxZ = (int) Math.floor(box.f_82293_ + 1.0E-7) + 1;
        for (BlockPos pos : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            VoxelShape shape = m_8055_(pos).m_60742_(this, pos, context);
            if (shape.m_83281_()) continue;
            VoxelShape placed = shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (placed.m_83299_().stream().anyMatch(part -> part.m_82381_(box))) shapes.add(placed);
        }
        return shapes;
    }

    default boolean m_45756_(Entity entity, AABB box) {
        // Only block shapes count here, while the game's check also fails on entity collision
        // shapes and, for a given entity, on the world border.
        return !m_186434_(entity, box).iterator().hasNext();
    }
}
