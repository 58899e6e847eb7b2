// Stand-in for Minecraft's Blocks (not the real class): the vanilla blocks the mod names, registered with their tags.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers only these ten blocks and binds each block's tags at registration, whereas Minecraft
 * registers every vanilla block and fills tags from data packs.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_()));
    public static final Block f_49990_ = register("water", new LiquidBlock(() -> Fluids.f_76193_,
            BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).m_280170_()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(() -> Fluids.f_76195_,
            BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(100.0F).m_280170_()));
    public static final Block f_50033_ = register("cobweb", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(4.0F)));
    public static final Block f_50083_ = register("fire", new FireBlock(), BlockTags.f_13076_);
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)),
            BlockTags.f_144282_);
    public static final Block f_50222_ = register("stone_bricks", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)),
            BlockTags.f_144282_);
    public static final Block f_50440_ = register("grass_block", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.6F)
            .m_60918_(SoundType.f_56740_)), BlockTags.f_144283_);
    public static final Block f_50450_ = register("magma_block", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)),
            BlockTags.f_144282_);
    public static final Block f_152499_ = register("powder_snow", new PowderSnowBlock(BlockBehaviour.Properties.m_284310_()
            .m_60978_(0.25F)));

    private Blocks() {
    }

    @SafeVarargs
    private static Block register(String name, Block block, TagKey<Block>... tags) {
        ResourceKey<Block> key = ResourceKey.m_135785_(Registries.f_256747_, new ResourceLocation(name));
        ((MappedRegistry<Block>) BuiltInRegistries.f_256975_).register(key, block).m_205769_(List.of(tags));
        return block;
    }

    // Fire stays only on top of a block with a collision shape.
    private static final class FireBlock extends Block {
        FireBlock() {
            super(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_());
        }

        @Override
        public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
            BlockPos below = pos.m_7495_();
            // Minecraft's fire also survives on a sturdy top face or next to flammable blocks,
            // while this stub asks only for a non-empty collision shape below.
            return !level.m_8055_(below).m_60812_(level, below).m_83281_();
        }
    }
}
