// Stand-in for Minecraft's FenceGateBlock (not the real class): a gate that blocks movement only while closed.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ignores facing and wall placement: the gate always runs along x at z 6 to 10, with a 24-high
 * collision shape while closed.
 */
public class FenceGateBlock extends Block {
    public static final BooleanProperty f_53341_ = BlockStateProperties.f_61446_;

    private static final VoxelShape GATE = Block.m_49796_(0, 0, 6, 16, 16, 10);
    private static final VoxelShape CLOSED_COLLISION = Block.m_49796_(0, 0, 6, 16, 24, 10);

    public FenceGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_53341_, false, BlockStateProperties.f_61448_, false)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return GATE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(f_53341_) ? Shapes.m_83040_() : CLOSED_COLLISION;
    }
}
