// Stand-in for Minecraft's FluidState (not the real class): a fluid kind with its amount and falling flag.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;

public final class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected FluidState withValues(Map<Property<?>, Comparable<?>> values) {
        return new FluidState(f_61112_, values);
    }

    public Fluid m_76152_() {
        return f_61112_;
    }

    public boolean m_76178_() {
        return f_61112_.m_6759_();
    }

    public boolean m_76170_() {
        return f_61112_.m_7444_(this);
    }

    public int m_76186_() {
        return f_61112_.m_7430_(this);
    }

    public float m_76182_() {
        return m_76186_() / 9.0F;
    }

    // Fluid height within its block: a full block when the same fluid lies above.
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) return 0.0F;
        return f_61112_.m_6212_(level.m_6425_(pos.m_7494_()).m_76152_()) ? 1.0F : m_76182_();
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return f_61112_.m_205067_(tag);
    }
}
