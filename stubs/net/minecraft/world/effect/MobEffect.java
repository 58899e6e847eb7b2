// Stand-in for Minecraft's MobEffect (not the real class): an effect kind with its category and colour.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    // Numeric id: position in the effect registry, from 1.
    public static int m_19459_(MobEffect effect) {
        int id = 1;
        for (MobEffect registered : BuiltInRegistries.f_256974_) {
            if (registered == effect) return id;
            id++;
        }
        return -1;
    }

    public static MobEffect m_19453_(int id) {
        int index = 1;
        for (MobEffect registered : BuiltInRegistries.f_256974_) {
            if (index++ == id) return registered;
        }
        return null;
    }

    public MobEffectCategory m_19483_() {
        return category;
    }

    public int m_19484_() {
        return color;
    }

    public boolean m_8093_() {
        return false;
    }

    // Whether the effect acts on this tick of its remaining duration.
    public boolean m_6584_(int duration, int amplifier) {
        // Always false here, so hunger never acts; Minecraft's base class returns true for hunger
        // on every tick.
        return false;
    }

    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    public void m_19461_(Entity source, Entity indirectSource, LivingEntity target, int amplifier, double health) {
        m_6742_(target, amplifier);
    }

    public String m_19481_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
            // Unregistered effects get "effect.unregistered" here; Minecraft's id helper ends in
            // "unregistered_sadface".
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_19482_() {
        return Component.m_237115_(m_19481_());
    }

    @Override
    public String toString() {
        return m_19481_();
    }
}
