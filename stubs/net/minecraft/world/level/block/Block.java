// Stand-in for Minecraft's Block (not the real class): a block kind with a default state and its registry holder.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block kind with a default state that subclasses replace through m_49959_.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultBlockState = new BlockState(this, Map.of());
    }

    public static int m_49956_(BlockState state) {
        int id = state == null ? -1 : f_49791_.m_7447_(state);
        return Math.max(id, 0);
    }

    public static BlockState m_49803_(int id) {
        BlockState state = f_49791_.m_7942_(id);
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    // A box in sixteenths of a block.
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static boolean m_49916_(VoxelShape shape) {
        // Only a single unit box counts as full here, while Minecraft compares geometry, so a full
        // cube split into several boxes also counts there.
        return shape.m_83299_().size() == 1 && shape.m_83299_().get(0).equals(new AABB(0, 0, 0, 1, 1, 1));
    }

    protected final void m_49959_(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState m_49966_() {
        return defaultBlockState;
    }

    public Holder.Reference<Block> m_204297_() {
        // Throws for an unregistered block, unlike Minecraft, whose holder exists from
        // construction.
        return ((MappedRegistry<Block>) BuiltInRegistries.f_256975_).holder(this)
                .orElseThrow(() -> new IllegalStateException("Unregistered block " + this));
    }

    @Override
    public Item m_5456_() {
        // Always Items.f_41852_, whatever the block, unlike Minecraft.
        return Items.f_41852_;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7854_(this).map(key -> key.m_135782_().toString()).orElse("unregistered") + "}";
    }
}
