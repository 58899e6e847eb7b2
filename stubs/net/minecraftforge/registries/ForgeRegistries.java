// Stand-in for Forge's ForgeRegistries (not the real class): the registries the game objects are named in.
package net.minecraftforge.registries;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fluids.FluidType;

public final class ForgeRegistries {
    /**
     * Only ITEMS and ENCHANTMENTS are handed a game registry, so entries of the other kinds never
     * reach the game's registries here; in Forge, each vanilla kind's registry also names its
     * entries in the game's own registry.
     */
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("block", "minecraft:air");
    public static final IForgeRegistry<Item> ITEMS =
            new ForgeRegistry<>("item", "minecraft:air", () -> BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>("mob_effect", null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new ForgeRegistry<>("sound_event", null);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS =
            new ForgeRegistry<>("enchantment", null, () -> BuiltInRegistries.f_256876_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES =
            new ForgeRegistry<>("entity_type", "minecraft:pig");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = new ForgeRegistry<>("particle_type", null);
    public static final IForgeRegistry<MemoryModuleType<?>> MEMORY_MODULE_TYPES =
            new ForgeRegistry<>("memory_module_type", null);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = new ForgeRegistry<>("attribute", null);
    public static final IForgeRegistry<FluidType> FLUID_TYPES = new ForgeRegistry<>("forge:fluid_type", null);

    private ForgeRegistries() {
    }
}
