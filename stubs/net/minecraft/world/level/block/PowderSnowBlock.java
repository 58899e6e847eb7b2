// Stand-in for Minecraft's PowderSnowBlock (not the real class): snow that only carries entities wearing leather boots.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PowderSnowBlock extends Block {
    private static final ResourceLocation LEATHER_BOOTS = new ResourceLocation("leather_boots");

    public PowderSnowBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Minecraft also lets mobs in its walkable-mob tag stand on powder snow, and this stub
     * doesn't.
     */
    public static boolean m_154255_(Entity entity) {
        return entity instanceof LivingEntity living
                && LEATHER_BOOTS.equals(BuiltInRegistries.f_257033_.m_7981_(living.m_6844_(EquipmentSlot.FEET).m_41720_()));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Gives a full block even from below or while descending, and has no falling shape, unlike
        // Minecraft.
        return context instanceof EntityCollisionContext entityContext && entityContext.m_193113_() != null
                && m_154255_(entityContext.m_193113_()) ? Shapes.m_83144_() : Shapes.m_83040_();
    }
}
