/*
 * Holds validated settings for a preview scene: opponent behaviour policies, health for each side,
 * group sizes, distance and the opponent mob choice. The compact constructor replaces nulls with
 * defaults and rejects out-of-range numbers, so every instance, DEFAULT included, meets the bounds
 * below.
 */
package com.garmera.hywrecruitmentmanager.mage;

import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;

public record PreviewSceneOptions(Policy opponentAttacks, Policy opponentMoves, double casterHealth,
                                  double allyHealth, double enemyHealth, int allies, int casterCount,
                                  int enemyCount, double distance, String opponentMob, String opponentSaved) {
    public enum Policy {
        SCENARIO,
        ON,
        OFF
    }

    public static final PreviewSceneOptions DEFAULT = new PreviewSceneOptions(Policy.SCENARIO, Policy.SCENARIO,
            100, 100, 100, 0, 1, 1, 6, "minecraft:zombie", "");

    /**
     * opponentMob, and opponentSaved when it is non-empty, pass through EntitySpec.resource. The
     * saved value's result is discarded, so opponentSaved is stored as given.
     */
    public PreviewSceneOptions {
        opponentAttacks = opponentAttacks == null ? Policy.SCENARIO : opponentAttacks;
        opponentMoves = opponentMoves == null ? Policy.SCENARIO : opponentMoves;
        opponentMob = EntitySpec.resource(opponentMob == null ? "minecraft:zombie" : opponentMob);
        opponentSaved = opponentSaved == null ? "" : opponentSaved;
        if (!opponentSaved.isEmpty()) EntitySpec.resource(opponentSaved);
        // Bounds: health 1 to 100, allies 0 to 8, caster and enemy counts 1 to 16, distance 1 to
        // 32. NaN and infinities fail finite. Example: a distance of 0.5 throws
        // IllegalArgumentException.
        if (!finite(casterHealth, 1, 100) || !finite(allyHealth, 1, 100)
                || !finite(enemyHealth, 1, 100) || allies < 0 || allies > 8
                || casterCount < 1 || casterCount > 16 || enemyCount < 1 || enemyCount > 16
                || !finite(distance, 1, 32)) {
            throw new IllegalArgumentException("Invalid preview scene settings");
        }
    }

    private static boolean finite(double value, double min, double max) {
        return Double.isFinite(value) && value >= min && value <= max;
    }
}
