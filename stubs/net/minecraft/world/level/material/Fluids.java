// Stand-in for Minecraft's Fluids (not the real class): the empty fluid, water and lava, registered with their tags.
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid(), null);
    public static final FlowingFluid f_76192_ = register("flowing_water",
            new FlowingFluid(false, () -> Fluids.f_76193_, () -> Fluids.f_76192_), FluidTags.f_13131_);
    public static final FlowingFluid f_76193_ = register("water",
            new FlowingFluid(true, () -> Fluids.f_76193_, () -> Fluids.f_76192_), FluidTags.f_13131_);
    public static final FlowingFluid f_76194_ = register("flowing_lava",
            new FlowingFluid(false, () -> Fluids.f_76195_, () -> Fluids.f_76194_), FluidTags.f_13132_);
    public static final FlowingFluid f_76195_ = register("lava",
            new FlowingFluid(true, () -> Fluids.f_76195_, () -> Fluids.f_76194_), FluidTags.f_13132_);

    private Fluids() {
    }

    private static <T extends Fluid> T register(String name, T fluid, TagKey<Fluid> tag) {
        var holder = ((MappedRegistry<Fluid>) BuiltInRegistries.f_257020_)
                .register(ResourceKey.m_135785_(Registries.f_256808_, new ResourceLocation(name)), fluid);
        // Tags are bound at registration here; Minecraft loads fluid tags from data packs and does
        // not bind them in Fluids.
        if (tag != null) holder.m_205769_(List.of(tag));
        return fluid;
    }
}
