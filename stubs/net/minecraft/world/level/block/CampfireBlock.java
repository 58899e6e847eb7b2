// Stand-in for Minecraft's CampfireBlock (not the real class): a low block that may be lit.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CampfireBlock extends Block {
    private static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 7, 16);

    public CampfireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(new BlockState(this, Map.of(LIT, true)));
    }

    public static boolean m_51319_(BlockState state) {
        // Unlike Minecraft, which checks the campfires block tag, this stub tests for a
        // CampfireBlock instance.
        return state.m_60734_() instanceof CampfireBlock && state.m_61143_(LIT);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
