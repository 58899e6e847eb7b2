// Stand-in for the Hundred Years War mod's HywAttributes (not the real class): the mod's extra mob attributes.
package ydmsama.hundred_years_war.main.registry;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class HywAttributes {
    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "hundred_years_war");

    public static final RegistryObject<Attribute> BLOCK_CHANCE = ATTRIBUTES.register("block_chance",
            () -> new RangedAttribute("attribute.hundred_years_war.block_chance", 0.0D, -1.0D, 1.0D));
    public static final RegistryObject<Attribute> BLOCK_DAMAGE_REDUCTION = ATTRIBUTES.register("block_damage_reduction",
            () -> new RangedAttribute("attribute.hundred_years_war.block_damage_reduction", 0.5D, 0.0D, 1.0D));
    public static final RegistryObject<Attribute> RANGED_ATTACK_DAMAGE = ATTRIBUTES.register("ranged_attack_damage",
            () -> new RangedAttribute("attribute.hundred_years_war.ranged_attack_damage", 2.0D, 0.0D, 1024.0D));

    private HywAttributes() {
    }

    /** What HYW's own mod constructor does with its mod event bus. */
    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
    }
}
