// Stand-in for Minecraft's BuiltInRegistries (not the real class): in-memory registries of the built-in game objects.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * None of these registries is ever frozen, so any code can still register into them after this
 * class loads. The game's BuiltInRegistries freezes them when bootstrap ends and then refuses new
 * entries.
 */
public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> f_256975_ = new DefaultedMappedRegistry<>("air", Registries.f_256747_);
    public static final DefaultedRegistry<Item> f_257033_ = new DefaultedMappedRegistry<>("air", Registries.f_256913_);
    public static final DefaultedRegistry<Fluid> f_257020_ = new DefaultedMappedRegistry<>("empty", Registries.f_256808_);
    public static final Registry<MobEffect> f_256974_ = new MappedRegistry<>(Registries.f_256929_);
    public static final Registry<Enchantment> f_256876_ = new MappedRegistry<>(Registries.f_256762_);
    public static final DefaultedRegistry<Potion> f_256980_ = new DefaultedMappedRegistry<>("empty", Registries.f_256973_);
    public static final Registry<ParticleType<?>> f_257034_ = new MappedRegistry<>(Registries.f_256890_);
    public static final Registry<CatVariant> f_256754_ = new MappedRegistry<>(Registries.f_257006_);
    public static final Registry<FrogVariant> f_256770_ = new MappedRegistry<>(Registries.f_256917_);

    static {
        // The holders of the built-in objects fill these registries from their own static initialisers; the variants are listed here.
        for (String holder : new String[] {"net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.item.enchantment.Enchantments",
                "net.minecraft.world.item.alchemy.Potions", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.sounds.SoundEvents"}) {
            try {
                Class.forName(holder, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String cat : new String[] {"tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian", "ragdoll",
                "white", "jellie", "all_black"}) {
            Registry.m_122961_(f_256754_, new ResourceLocation(cat),
                    new CatVariant(new ResourceLocation("textures/entity/cat/" + cat + ".png")));
        }
        for (String frog : new String[] {"temperate", "warm", "cold"}) {
            Registry.m_122961_(f_256770_, new ResourceLocation(frog),
                    new FrogVariant(new ResourceLocation("textures/entity/frog/" + frog + "_frog.png")));
        }
    }

    private BuiltInRegistries() {
    }
}
