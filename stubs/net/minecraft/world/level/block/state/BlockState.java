// Stand-in for Minecraft's BlockState (not the real class): one canonical instance per block and property values.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Builds states on demand, giving each new one the next id, unlike Minecraft, which builds every
 * combination up front.
 */
public class BlockState extends BlockBehaviour.BlockStateBase {
    private record Key(Block block, Map<Property<?>, Comparable<?>> values) {
    }

    private static final Map<Key, BlockState> CANONICAL = new ConcurrentHashMap<>();

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
        if (CANONICAL.putIfAbsent(new Key(owner, m_61148_()), this) == null) Block.f_49791_.m_122664_(this);
    }

    @Override
    protected BlockState withValues(Map<Property<?>, Comparable<?>> values) {
        BlockState existing = CANONICAL.get(new Key(f_61112_, values));
        return existing != null ? existing : new BlockState(f_61112_, values);
    }
}
