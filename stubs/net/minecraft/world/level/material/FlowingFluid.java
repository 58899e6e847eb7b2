// Stand-in for Minecraft's FlowingFluid (not the real class): a source fluid or its flowing form, amount 1-8.
package net.minecraft.world.level.material;

import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FlowingFluid extends Fluid {
    public static final BooleanProperty f_75947_ = BooleanProperty.m_61465_("falling");
    public static final IntegerProperty f_75948_ = IntegerProperty.m_61631_("level", 1, 8);

    private final boolean source;
    private final Supplier<FlowingFluid> sourceFluid;
    private final Supplier<FlowingFluid> flowingFluid;

    public FlowingFluid(boolean source, Supplier<FlowingFluid> sourceFluid, Supplier<FlowingFluid> flowingFluid) {
        this.source = source;
        this.sourceFluid = sourceFluid;
        this.flowingFluid = flowingFluid;
        m_76142_(new FluidState(this, Map.of(f_75947_, false, f_75948_, 8)));
    }

    public FluidState m_75953_(int amount, boolean falling) {
        // Amounts are clamped to 1-8 here; Minecraft sets the level as given, so an amount outside
        // that range throws.
        return new FluidState(flowingFluid.get(), Map.of(f_75947_, falling, f_75948_, Math.max(1, Math.min(8, amount))));
    }

    public FluidState m_76068_(boolean falling) {
        return new FluidState(sourceFluid.get(), Map.of(f_75947_, falling, f_75948_, 8));
    }

    @Override
    public boolean m_7444_(FluidState state) {
        return source;
    }

    @Override
    public int m_7430_(FluidState state) {
        return state.m_61143_(f_75948_);
    }

    @Override
    public boolean m_6212_(Fluid other) {
        return other == sourceFluid.get() || other == flowingFluid.get();
    }

    @Override
    protected boolean m_6759_() {
        return false;
    }
}
