// Stand-in for Minecraft's TrapDoorBlock (not the real class): a flat hatch at the bottom of its block, upright when open.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shape ignores facing and half: closed is always the bottom 3 sixteenths, and open is the panel
 * at z 13 to 16.
 */
public class TrapDoorBlock extends Block {
    public static final BooleanProperty f_57514_ = BlockStateProperties.f_61446_;

    private static final VoxelShape CLOSED = Block.m_49796_(0, 0, 0, 16, 3, 16);
    private static final VoxelShape OPEN = Block.m_49796_(0, 0, 13, 16, 16, 16);

    public TrapDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_57514_, false, BlockStateProperties.f_61448_, false)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(f_57514_) ? OPEN : CLOSED;
    }
}
