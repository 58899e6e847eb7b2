// Stand-in for Minecraft's Fluid (not the real class): a fluid kind; the plain one is the empty fluid.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    private FluidState defaultFluidState;

    protected Fluid() {
        this.defaultFluidState = new FluidState(this, Map.of());
    }

    protected final void m_76142_(FluidState state) {
        this.defaultFluidState = state;
    }

    public final FluidState m_76145_() {
        return defaultFluidState;
    }

    public boolean m_7444_(FluidState state) {
        return false;
    }

    public int m_7430_(FluidState state) {
        return 0;
    }

    public boolean m_6212_(Fluid other) {
        return other == this;
    }

    public boolean m_205067_(TagKey<Fluid> tag) {
        return ((MappedRegistry<Fluid>) BuiltInRegistries.f_257020_).holder(this)
                .map(holder -> holder.m_203656_(tag)).orElse(false);
    }

    protected boolean m_6759_() {
        // Every fluid counts as empty here unless a subclass overrides this, unlike Minecraft,
        // where only the empty fluid returns true.
        return true;
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.f_257020_.m_7854_(this).map(key -> key.m_135782_().toString()).orElse("unregistered") + "}";
    }
}
