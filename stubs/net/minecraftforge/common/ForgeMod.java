// Stand-in for Forge's ForgeMod (not the real class): the fluid types Forge itself registers.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {
    /**
     * Registered when this class loads, not during Forge's registry event.
     */
    public static final RegistryObject<FluidType> WATER_TYPE = fluid("water");

    private ForgeMod() {
    }

    private static RegistryObject<FluidType> fluid(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        ForgeRegistries.FLUID_TYPES.register(id, new FluidType("block.minecraft." + name));
        return RegistryObject.create(id, ForgeRegistries.FLUID_TYPES);
    }
}
