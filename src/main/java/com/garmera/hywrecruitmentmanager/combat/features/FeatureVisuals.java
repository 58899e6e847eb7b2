/*
 * Emits feature particles, sounds and animations, capping particles at 512 per level per game tick
 * through a shared budget. indicator and burstArea draw the rule's shape through emit, activation
 * adds particles, sound and an animation, and clear drops the budgets.
 */
package com.garmera.hywrecruitmentmanager.combat.features;

import com.garmera.hywrecruitmentmanager.abilities.SkillNetwork;
import com.garmera.hywrecruitmentmanager.abilities.SkillRuntime;
import com.garmera.hywrecruitmentmanager.audio.SoundPools;
import com.garmera.hywrecruitmentmanager.editor.data.CombatFeaturesSpec;
import com.garmera.hywrecruitmentmanager.mage.PreviewClock;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Bounded-cost indicators, activation effects, sound, and animation hooks. */
final class FeatureVisuals {
    /**
     * Per-level particle counter: points spent during the game tick stored in tick.
     */
    private static final class Budget {
        long tick = Long.MIN_VALUE;
        int points;
    }
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    private FeatureVisuals() { }

    /**
     * Grants count particles if the tick's total stays at or under 512, resetting on a new tick.
     * With 500 used, a request for 12 passes and one for 13 fails. A refused request spends
     * nothing.
     */
    private static boolean reserve(ServerLevel level, int count) {
        Budget budget = BUDGETS.computeIfAbsent(level, l -> new Budget());
        if (budget.tick != level.m_46467_()) {
            budget.tick = level.m_46467_();
            budget.points = 0;
        }
        if (budget.points + count > 512) {
            return false;
        }
        budget.points += count;
        return true;
    }

    private static ParticleOptions particle(CombatFeaturesSpec.Rule r) {
        return FeatureParticles.configured(r.tuning());
    }

    static void indicator(Mob source, CombatFeaturesSpec.Rule r, Vec3 center, double radius, long deadline) {
        if (!r.tuning().flag("indicator") || !(source.m_9236_() instanceof ServerLevel level)
            || deadline <= PreviewClock.now(source)) {
            return;
        }
        // The period in ticks is ceil(refresh × 20), at least 10: 0.2 gives 4, raised to 10, so it
        // emits every tick; 1.5 gives 30, so it emits for 10 of every 30 ticks.
        int refresh = Math.max(10, (int) Math.ceil(r.tuning().number("refresh") * 20.0));
        // Emit only during the first 10 ticks of each refresh cycle, staggered by entity id.
        if (Math.floorMod(PreviewClock.now(source) + source.m_19879_(), refresh) < 10) {
            emit(source, r, center, radius);
        }
    }

    static void burstArea(Mob source, CombatFeaturesSpec.Rule r, Vec3 center, double radius) {
        if (r.tuning().flag("indicator")) {
            emit(source, r, center, radius);
        }
    }

    /**
     * Reserves the whole layout count first, so a shape is drawn fully or not at all; radius is
     * clamped into 0..64 before the points are laid out around center.
     */
    private static void emit(Mob source, CombatFeaturesSpec.Rule r, Vec3 center, double radius) {
        if (!(source.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int count = FeatureParticleLayout.count(r.tuning());
        if (!reserve(level, count)) {
            return;
        }
        ParticleOptions options = particle(r);
        for (FeatureParticleLayout.Point point : FeatureParticleLayout.points(
            r.tuning().value("shape"), Math.min(64.0, Math.max(0.0, radius)), count)) {
            level.m_8767_(options, center.f_82479_ + point.x(),
                center.f_82480_ + point.y(), center.f_82481_ + point.z(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    static void activation(Mob source, CombatFeaturesSpec.Rule r, Vec3 center) {
        if (!(source.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int count = (int) r.tuning().number("activationCount");
        // Particles need the particles flag, a positive activationCount and free budget; the sound
        // and animation run regardless.
        if (r.tuning().flag("particles") && count > 0 && reserve(level, count)) {
            level.m_8767_(particle(r), center.f_82479_, center.f_82480_ + 0.15, center.f_82481_,
                count, 0.3, 0.2, 0.3, 0.01);
        }
        sound(source, r, center);
        String animation = r.tuning().value("animation");
        // Any animation value other than NONE must name a SkillRuntime.Kind constant because
        // valueOf is used; its duration is capped at 30.
        if (!animation.equals("NONE")) {
            SkillNetwork.animate(source, SkillRuntime.Kind.valueOf(animation), 0.0,
                Math.min(30.0, r.durationSeconds()));
        }
    }

    /**
     * Returns true only when a sound played; a blank sound name or a null choice from the pool
     * plays nothing.
     */
    static boolean sound(Mob source, CombatFeaturesSpec.Rule r, Vec3 center) {
        if (!(source.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        String sound = r.tuning().value("sound");
        if (sound.isBlank()) {
            return false;
        }
        SoundEvent event = SoundPools.choose(sound, source.m_217043_());
        if (event == null) {
            return false;
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, event,
            SoundSource.NEUTRAL, (float) r.tuning().number("volume"),
            (float) r.tuning().number("pitch"));
        return true;
    }

    /**
     * Drops all per-level particle budgets.
     */
    static void clear() {
        BUDGETS.clear();
    }
}
