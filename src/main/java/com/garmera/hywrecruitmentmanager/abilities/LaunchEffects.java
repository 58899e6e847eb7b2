/*
 * Plays a mob's launch sound and particles at most once per alias per game tick. emit keeps a
 * per-mob stamp of the current tick and the aliases already played, and replaces the stamp when
 * the tick changes. Particle options are parsed once per spec and cached, failures included.
 */
package com.garmera.hywrecruitmentmanager.abilities;

import com.garmera.hywrecruitmentmanager.audio.SoundPools;
import com.garmera.hywrecruitmentmanager.combat.features.FeatureParticles;
import com.garmera.hywrecruitmentmanager.editor.data.LaunchEffectsSpec;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Deduplicated projectile-launch presentation and safe particle construction. */
public final class LaunchEffects {
    private record Stamp(long tick, Set<String> keys) {}
    /**
     * Weak keys let unloaded mobs and discarded specs drop out of both caches.
     */
    private static final Map<Mob, Stamp> EMITTED = new WeakHashMap<>();
    private static final Map<LaunchEffectsSpec, Optional<ParticleOptions>> PARTICLES =
            new WeakHashMap<>();

    private LaunchEffects() {}

    public static void emit(Mob source, String alias, LaunchEffectsSpec settings,
                            SoundEvent defaultSound) {
        // With default settings and no default sound there is nothing to play, so no stamp is
        // recorded.
        if (!(source.m_9236_() instanceof ServerLevel level)
                || settings.equals(LaunchEffectsSpec.DEFAULT) && defaultSound == null) return;
        long now = level.m_46467_(); Stamp stamp = EMITTED.get(source);
        if (stamp == null || stamp.tick != now) {
            stamp = new Stamp(now, new HashSet<>()); EMITTED.put(source, stamp);
        }
        // A repeated alias in the same tick is skipped; three shots fired in one tick emit once.
        if (!stamp.keys.add(alias)) return;
        // DEFAULT mode plays the given sound from the mob itself. CUSTOM draws an event from the
        // sound pool and plays it at the spec's volume and pitch, and a blank pool name or no
        // chosen event plays nothing.
        if (settings.soundMode() == LaunchEffectsSpec.SoundMode.DEFAULT) {
            if (defaultSound != null) source.m_5496_(defaultSound, 1F, 1F);
        } else if (settings.soundMode() == LaunchEffectsSpec.SoundMode.CUSTOM
                && !settings.sound().isBlank()) {
            SoundEvent event = SoundPools.choose(settings.sound(), source.m_217043_());
            if (event != null) level.m_6263_(null, source.m_20185_(), source.m_20186_(),
                    source.m_20189_(), event, source.m_5720_(),
                    (float) settings.volume(), (float) settings.pitch());
        }
        if (settings.particles() && settings.count() > 0) {
            // A failed parse is cached as empty, so a bad particle spec is tried once and then
            // skipped silently.
            Optional<ParticleOptions> options = PARTICLES.computeIfAbsent(settings,
                    value -> {
                        try {
                            return Optional.of(FeatureParticles.parse(
                                    value.particle(), value.arguments()));
                        } catch (Exception | LinkageError unsupported) { return Optional.empty(); }
                    });
            // Particles appear 0.35 blocks ahead of the eyes.
            Vec3 point = source.m_146892_().m_82549_(source.m_20154_().m_82490_(0.35D));
            options.ifPresent(value -> level.m_8767_(value, point.f_82479_, point.f_82480_,
                    point.f_82481_, settings.count(), settings.spread(), settings.spread(),
                    settings.spread(), settings.speed()));
        }
    }
}
