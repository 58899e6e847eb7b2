// Stand-in for Minecraft's Potions (not the real class): the effect-less base potions, registered under their ids.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Potions {
    public static final Potion f_43598_ = register("empty", new Potion());
    public static final Potion f_43599_ = register("water", new Potion());

    private Potions() {
    }

    private static Potion register(String name, Potion potion) {
        return Registry.m_122961_(BuiltInRegistries.f_256980_, new ResourceLocation(name), potion);
    }
}
