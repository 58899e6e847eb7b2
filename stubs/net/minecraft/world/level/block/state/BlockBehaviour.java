// Stand-in for Minecraft's BlockBehaviour (not the real class): a block kind's hardness, collision, sound and shapes.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps only collision, hardness, explosion resistance, sound and replaceability from the
 * properties, while Minecraft's class also carries occlusion, light, friction and more.
 */
public abstract class BlockBehaviour {
    private final boolean hasCollision;
    private final float destroyTime;
    private final float explosionResistance;
    private final SoundType soundType;
    private final boolean replaceable;

    protected BlockBehaviour(BlockBehaviour.Properties properties) {
        this.hasCollision = properties.hasCollision;
        this.destroyTime = properties.destroyTime;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
        this.replaceable = properties.replaceable;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    public static class Properties {
        private boolean hasCollision = true;
        private float destroyTime;
        private float explosionResistance;
        private SoundType soundType = SoundType.f_56742_;
        private boolean replaceable;

        public static BlockBehaviour.Properties m_284310_() {
            return new BlockBehaviour.Properties();
        }

        public BlockBehaviour.Properties m_60910_() {
            hasCollision = false;
            return this;
        }

        public BlockBehaviour.Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public BlockBehaviour.Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public BlockBehaviour.Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public BlockBehaviour.Properties m_280170_() {
            replaceable = true;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        public Block m_60734_() {
            return f_61112_;
        }

        public boolean m_60713_(Block block) {
            return f_61112_ == block;
        }

        /**
         * Gives false for a block missing from the registry, whereas Minecraft's intrusive holder
         * answers for any block.
         */
        public boolean m_204336_(TagKey<Block> tag) {
            return BuiltInRegistries.f_256975_.m_7854_(f_61112_).isPresent()
                    && f_61112_.m_204297_().m_203656_(tag);
        }

        public boolean m_60795_() {
            return f_61112_ instanceof AirBlock;
        }

        public boolean m_247087_() {
            return ((BlockBehaviour) f_61112_).replaceable;
        }

        public float m_60800_(BlockGetter level, BlockPos pos) {
            return ((BlockBehaviour) f_61112_).destroyTime;
        }

        public SoundType m_60827_() {
            return ((BlockBehaviour) f_61112_).soundType;
        }

        public FluidState m_60819_() {
            return f_61112_.m_5888_(asState());
        }

        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5940_(asState(), level, pos, context);
        }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return m_60742_(level, pos, CollisionContext.m_82749_());
        }

        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5939_(asState(), level, pos, context);
        }

        // Whether the collision shape fills the whole block.
        public boolean m_60838_(BlockGetter level, BlockPos pos) {
            // Through Block.m_49916_, only a single unit box counts as full here.
            return Block.m_49916_(m_60812_(level, pos));
        }

        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return f_61112_.m_7898_(asState(), level, pos);
        }

        private BlockState asState() {
            return (BlockState) this;
        }
    }
}
