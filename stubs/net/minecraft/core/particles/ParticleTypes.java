// Stand-in for Minecraft's ParticleTypes (not the real class): vanilla particle types, registered under their ids.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = simple("flame");
    public static final SimpleParticleType f_123748_ = simple("happy_villager");
    public static final SimpleParticleType f_123750_ = simple("heart");
    public static final SimpleParticleType f_123751_ = simple("instant_effect");
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item",
            new ParticleType<>(false, ItemParticleOption.DESERIALIZER) {
            });
    public static final SimpleParticleType f_123760_ = simple("portal");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_123766_ = simple("sweep_attack");
    public static final SimpleParticleType f_123796_ = simple("poof");
    public static final SimpleParticleType f_123797_ = simple("cloud");
    public static final SimpleParticleType f_123799_ = simple("dragon_breath");
    public static final ParticleType<DustParticleOptions> f_123805_ = register("dust",
            new ParticleType<>(false, DustParticleOptions.DESERIALIZER) {
            });
    public static final SimpleParticleType f_123806_ = simple("effect");
    public static final SimpleParticleType f_123808_ = simple("angry_villager");
    public static final SimpleParticleType f_123810_ = simple("end_rod");
    public static final SimpleParticleType f_123811_ = simple("entity_effect");
    public static final SimpleParticleType f_123812_ = simple("explosion");
    public static final SimpleParticleType f_123813_ = simple("explosion_emitter");
    public static final SimpleParticleType f_175821_ = simple("snowflake");
    public static final SimpleParticleType f_175830_ = simple("electric_spark");

    private ParticleTypes() {
    }

    /**
     * All types here get the limiter override off, unlike Minecraft, which turns it on for
     * explosion and explosion_emitter.
     */
    private static SimpleParticleType simple(String name) {
        return register(name, new SimpleParticleType(false));
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.m_122961_(BuiltInRegistries.f_257034_, new ResourceLocation(name), type);
    }
}
