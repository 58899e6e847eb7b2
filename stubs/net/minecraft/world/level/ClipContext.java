// Stand-in for Minecraft's ClipContext (not the real class): a ray between two points and which shapes stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
    }

    Vec3 from() {
        return from;
    }

    Vec3 to() {
        return to;
    }

    VoxelShape blockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // VISUAL gets the outline shape and FALLDAMAGE_RESETTING the collision shape here, while
        // the game uses the visual shape for VISUAL and a full block only for blocks tagged as
        // resetting fall damage.
        return block == Block.OUTLINE || block == Block.VISUAL ? state.m_60651_(level, pos, collisionContext)
                : state.m_60742_(level, pos, collisionContext);
    }

    VoxelShape fluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        if (!fluid.canPick(state)) return Shapes.m_83040_();
        return Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, state.m_76155_(level, pos), 1.0);
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;

        boolean canPick(FluidState state) {
            if (state.m_76178_()) return false;
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.m_76170_();
                case ANY -> true;
                case WATER -> state.m_205070_(FluidTags.f_13131_);
            };
        }
    }
}
