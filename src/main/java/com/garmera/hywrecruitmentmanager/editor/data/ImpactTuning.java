/*
 * Holds the extra controls for one impact result: indicator and activation visuals, spawn timing,
 * and the flight settings of secondary projectiles. A secondary projectile's nested ImpactSpec
 * lets it have impacts of its own. Each compact constructor replaces nulls with defaults and
 * throws IllegalArgumentException on out-of-range values.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Locale;
import java.util.Set;

public record ImpactTuning(Visual visual, double initialDelaySeconds, double spawnIntervalSeconds, Secondary secondary) {
    public static final ImpactTuning DEFAULT = new ImpactTuning(Visual.DEFAULT, 0, 0, Secondary.DEFAULT);

    public ImpactTuning {
        visual = visual == null ? Visual.DEFAULT : visual;
        secondary = secondary == null ? Secondary.DEFAULT : secondary;
        // Both timings may be zero; the initial delay can reach 300 seconds and the spawn interval
        // 60.
        if (!bounded(initialDelaySeconds, 0, 300) || !bounded(spawnIntervalSeconds, 0, 60))
            throw new IllegalArgumentException("Invalid impact spawn timing");
    }

    public record Visual(
            boolean indicator, String particle, String color, double refreshSeconds, String shape,
            boolean activationParticles, String sound, double volume, double pitch) {
        public static final Visual DEFAULT = new Visual(
                true, "minecraft:end_rod", "FFAA44", .5, "RING", false, "", 1, 1);

        public Visual {
            // The particle id is replaced by whatever EntitySpec.resource returns; a null id falls
            // back to the default particle first.
            particle = EntitySpec.resource(particle == null ? "minecraft:end_rod" : particle);
            sound = sound == null ? "" : sound; SoundChoices.entries(sound);
            // Color is upper-cased before the six-hex-digit check, so lower-case input passes;
            // shape is not upper-cased, so only RING, SPHERE or SQUARE in capitals are accepted.
            color = (color == null ? "FFAA44" : color).toUpperCase(Locale.ROOT); shape = shape == null ? "RING" : shape;
            if (!color.matches("[0-9A-F]{6}") || !Set.of("RING", "SPHERE", "SQUARE").contains(shape)
                    || !bounded(refreshSeconds, .1, 5) || !bounded(volume, 0, 2) || !bounded(pitch, .1, 4))
                throw new IllegalArgumentException("Invalid impact visuals");
        }
    }

    public record Secondary(double speed, double inaccuracy, double lifetimeSeconds, String entityData, ImpactSpec impact) {
        public static final Secondary DEFAULT = new Secondary(1.5, 0, 30, "", ImpactSpec.DEFAULT);

        public Secondary {
            // A null impact becomes ImpactSpec.DEFAULT, which has no results and so adds no
            // nesting depth.
            entityData = entityData == null ? "" : entityData; impact = impact == null ? ImpactSpec.DEFAULT : impact;
            if (!bounded(speed, .1, 10) || !bounded(inaccuracy, 0, 20) || !bounded(lifetimeSeconds, .05, 3_600)
                    || entityData.length() > 16_384) throw new IllegalArgumentException("Invalid secondary projectile controls");
        }
    }

    private static boolean bounded(double v, double min, double max) {
        return Double.isFinite(v) && v >= min && v <= max;
    }
}
