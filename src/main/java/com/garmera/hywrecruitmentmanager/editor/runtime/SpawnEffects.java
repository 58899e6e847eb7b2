/*
 * Checks spawn-effect ids against the mob effect registry and adds them to a mob as effect
 * instances.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.editor.data.SpawnEffect;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

public final class SpawnEffects {
    private SpawnEffects() {}
    /**
     * Throws on the first unknown id; an id that is not a valid resource location throws from
     * ResourceLocation itself.
     */
    public static void validate(List<SpawnEffect> values) { for (var value : values) if (!ForgeRegistries.MOB_EFFECTS.containsKey(new ResourceLocation(value.effect()))) throw new IllegalArgumentException("Unknown effect: " + value.effect()); }
    /**
     * Validating the whole list first means one bad entry leaves the mob with no effects added.
     * Levels are 1-based, so level 1 becomes amplifier 0.
     */
    public static void apply(Mob mob, List<SpawnEffect> values) { validate(values); for (var value : values) mob.m_7292_(new MobEffectInstance(ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(value.effect())), value.ticks(), value.level() - 1)); }
}
