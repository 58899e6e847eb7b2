/*
 * Spawns particles and sounds for impact results, capped by a per-level, per-tick particle budget.
 * indicator() outlines the result's radius as a ring, a square or a sphere, and activation() emits
 * a small burst and plays a sound from a pool. reserve() grants particles all or nothing, and its
 * count resets whenever the level's game time changes. forget() drops a level's budget, and the
 * next reserve() creates a new one.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.audio.SoundPools;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactSpec;
import com.garmera.hywrecruitmentmanager.editor.data.ImpactTuning;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

final class ImpactVisuals {
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Starting tick at Long.MIN_VALUE makes the first reserve() reset the count.
     */
    private static final class Budget { long tick = Long.MIN_VALUE; int points; }

    // Caps the number of particles spawned per level per tick.
    private static boolean reserve(ServerLevel level, int n) {
        Budget b = BUDGETS.computeIfAbsent(level, l -> new Budget());
        if (b.tick != level.m_46467_()) { b.tick = level.m_46467_(); b.points = 0; }
        // All or nothing: with 500 points used, a request of 24 fails (524 > 512), so the whole
        // shape is skipped and never drawn partly.
        if (b.points + n > 512) return false;
        b.points += n; return true;
    }

    private static ParticleOptions particle(ImpactTuning.Visual v) {
        ParticleType<?> type = ForgeRegistries.PARTICLE_TYPES.getValue(ResourceLocation.m_135820_(v.particle()));
        if (type == ParticleTypes.f_123805_) {
            // A colour such as "FF8000" gives red 1.0, green 128/255 ≈ 0.50 and blue 0; a non-hex
            // string throws NumberFormatException.
            int rgb = Integer.parseInt(v.color(), 16);
            return new DustParticleOptions(new Vector3f(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F), 1.0F);
        }
        // Types that need options other than this dust case fall back to one fixed simple type.
        return type instanceof SimpleParticleType simple ? simple : ParticleTypes.f_123810_;
    }

    static void indicator(ServerLevel level, Vec3 p, ImpactSpec.Result r) {
        ImpactTuning.Visual v = r.tuning().visual();
        if (!v.indicator()) return;
        // Rings and squares use 24 points, and spheres add 12 for a vertical ring.
        int count = v.shape().equals("SPHERE") ? 36 : 24;
        if (!reserve(level, count)) return;
        ParticleOptions options = particle(v);
        for (int i = 0; i < count; i++) {
            // Steps of 2π/24 (15°) make points 0 to 23 one full horizontal circle.
            double a = i * 2 * Math.PI / 24;
            double x = Math.cos(a) * r.radius(), y = 0.08, z = Math.sin(a) * r.radius();
            if (v.shape().equals("SQUARE")) {
                // 6 points per side, walking around the square's perimeter
                double q = i / 6.0; int side = (int) q; double f = q - side;
                x = switch (side) { case 0 -> -r.radius() + 2*r.radius()*f; case 1 -> r.radius(); case 2 -> r.radius() - 2*r.radius()*f; default -> -r.radius(); };
                z = switch (side) { case 0 -> -r.radius(); case 1 -> -r.radius() + 2*r.radius()*f; case 2 -> r.radius(); default -> r.radius() - 2*r.radius()*f; };
            }
            if (v.shape().equals("SPHERE") && i >= 24) {
                // extra 12 points form a vertical ring
                a = (i - 24) * Math.PI / 6;
                x = Math.cos(a) * r.radius(); y = Math.sin(a) * r.radius(); z = 0;
            }
            // A count of 1 with zero spread and speed puts each particle exactly on its point.
            level.m_8767_(options, p.f_82479_ + x, p.f_82480_ + y, p.f_82481_ + z, 1, 0, 0, 0, 0);
        }
    }

    static void activation(ServerLevel level, Vec3 p, ImpactSpec.Result r) {
        ImpactTuning.Visual v = r.tuning().visual();
        // The particle burst and the sound are independent, so the sound still plays when the
        // budget refuses the particles.
        if (v.activationParticles() && reserve(level, 8))
            level.m_8767_(particle(v), p.f_82479_, p.f_82480_, p.f_82481_, 8, 0.25, 0.15, 0.25, 0.02);
        if (!v.sound().isEmpty()) {
            // A null choice from the pool means no sound is played.
            SoundEvent sound = SoundPools.choose(v.sound(), level.f_46441_);
            if (sound != null) level.m_6263_(null, p.f_82479_, p.f_82480_, p.f_82481_, sound, SoundSource.NEUTRAL,
                    (float) v.volume(), (float) v.pitch());
        }
    }
    static void forget(ServerLevel level) { BUDGETS.remove(level); }
}
