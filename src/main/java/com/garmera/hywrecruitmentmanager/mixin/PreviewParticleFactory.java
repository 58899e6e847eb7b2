/*
 * Client-side invoker for ParticleEngine's private makeParticle, letting outside code build a
 * particle from its options, a position x, y, z and a per-axis velocity xa, ya, za.
 */
package com.garmera.hywrecruitmentmanager.mixin;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ParticleEngine.class)
public interface PreviewParticleFactory {
    @Invoker("makeParticle")
    Particle hyrm$previewParticle(
            ParticleOptions options,
            double x,
            double y,
            double z,
            double xa,
            double ya,
            double za);
}
