// Stand-in for Minecraft's DoorBlock (not the real class): a two-high door; closed it is a thin panel, open it swings aside.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shapes ignore facing and hinge, which this stub lacks: closed is always the panel at z 0 to 3,
 * and open is the panel at x 0 to 3.
 */
public class DoorBlock extends Block {
    public static final BooleanProperty f_52727_ = BlockStateProperties.f_61446_;
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);

    private static final VoxelShape CLOSED = Block.m_49796_(0, 0, 0, 16, 16, 3);
    private static final VoxelShape OPEN = Block.m_49796_(0, 0, 0, 3, 16, 16);

    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(f_52727_, false, BlockStateProperties.f_61448_, false, f_52730_, DoubleBlockHalf.LOWER)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.m_61143_(f_52727_) ? OPEN : CLOSED;
    }

    // Opens or closes both halves of the door.
    public void m_153165_(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        // Plays no sound and sends no game event, unlike Minecraft.
        if (!state.m_60713_(this) || state.m_61143_(f_52727_) == open) return;
        level.m_7731_(pos, state.m_61124_(f_52727_, open), 10);
        BlockPos other = state.m_61143_(f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        BlockState otherState = level.m_8055_(other);
        if (otherState.m_60713_(this)) level.m_7731_(other, otherState.m_61124_(f_52727_, open), 10);
    }
}
