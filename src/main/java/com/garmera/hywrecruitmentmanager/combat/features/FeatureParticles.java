/*
 * Turns particle ids and argument strings from tuning into particle options, falling back to one
 * fixed particle when anything fails, and supplies default argument strings for types that need
 * them.
 */
package com.garmera.hywrecruitmentmanager.combat.features;

import com.garmera.hywrecruitmentmanager.editor.data.FeatureTuning;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

public final class FeatureParticles {
	private FeatureParticles() {}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static ParticleOptions parse(String id, String arguments) throws CommandSyntaxException {
		ResourceLocation key = ResourceLocation.m_135820_(id);
		ParticleType type = key == null ? null : ForgeRegistries.PARTICLE_TYPES.getValue(key);
		if (type == null)
			throw new IllegalArgumentException("Unknown particle: " + id);
		if (type instanceof SimpleParticleType simple)
			return simple;
		return type.m_123743_().m_5739_(type, new StringReader(" " + arguments));
	}

	public static ParticleOptions configured(FeatureTuning tuning) {
		try {
			// Dust without arguments takes its colour from hex: ff8000 gives red 1, green about
			// 0.5, blue 0, at scale 1.
			if (tuning.value("particle").equals("minecraft:dust") && tuning.value("particleArgs").isBlank()) {
				int rgb = Integer.parseInt(tuning.value("color"), 16);
				return new DustParticleOptions(new Vector3f(((rgb >> 16) & 255) / 255F,
						((rgb >> 8) & 255) / 255F, (rgb & 255) / 255F), 1F);
			}
			return parse(tuning.value("particle"), tuning.value("particleArgs"));
		} catch (Exception | LinkageError unsupported) {
			return ParticleTypes.f_123810_;
		}
	}

	/**
	 * Argument strings in the form parse expects; ids without a case get an empty string.
	 */
	public static String defaults(String id) {
		return switch (id) {
			case "minecraft:dust" -> "1 0.75 0.3 1";
			case "minecraft:dust_color_transition" -> "1 0.75 0.3 1 0.2 0.4 1";
			case "minecraft:block", "minecraft:block_marker", "minecraft:falling_dust", "minecraft:item" -> "minecraft:stone";
			case "minecraft:vibration" -> "0 1 0 20";
			case "minecraft:shriek", "minecraft:sculk_charge" -> "0";
			default -> "";
		};
	}
}
