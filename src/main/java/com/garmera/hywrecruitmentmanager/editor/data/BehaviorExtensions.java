/*
 * Carries the extra behaviour options of one unit as an immutable record whose compact constructor
 * is the single gate for every instance, DEFAULT included, so a bad value fails construction
 * instead of reaching callers. All ten double settings are bounded through the shared range
 * helper. The seven object-typed settings fall back to exactly the values DEFAULT passes when
 * given null. Callers read water speed through effectiveSwimmingSpeedMultiplier, which applies the
 * enable flag, and the nested BowPoseMode serves both bowPoseMode and tridentPoseMode.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;

/**
 * The behaviour settings added after {@link EntityBehavior}'s original flags. The canonical constructor checks the
 * ranges the editor states and substitutes the defaults for null enum/spec values.
 */
public record BehaviorExtensions(
        boolean preventRandomTeleport,
        boolean normalMobRelations,
        boolean openIronDoors,
        boolean openIronTrapdoors,
        boolean siegeScaledUnload,
        double siegeUnloadScaleExponent,
        boolean hideSiegePassengers,
        boolean rangedRetreat,
        boolean useShield,
        boolean arrowVolley,
        boolean betterCombat,
        boolean humanlikeAnimations,
        boolean shieldSlowdown,
        double shieldSpeedMultiplier,
        boolean shieldKnockbackResistance,
        double volleyRangeMultiplier,
        boolean hostileAttacksMonsters,
        boolean summonedUnitsDespawn,
        double volleySpread,
        boolean enableFlight,
        boolean enableSwimming,
        boolean rangedPositioning,
        double rangedStopDistance,
        boolean automaticAirUnload,
        boolean convertedVictimsJoinArmy,
        double swimmingSpeedMultiplier,
        double retreatStartDistance,
        boolean faceTargetWhileRetreating,
        CombatStance spawnStrategy,
        boolean normalAttacks,
        boolean swimmingSpeedMultiplierEnabled,
        boolean spawnAutonomousCavalry,
        double nearbyTargetIntervalSeconds,
        double retreatSpeedMultiplier,
        boolean spawnNativeCompanions,
        boolean blockNativeSummons,
        boolean blockNativeDeathSpawns,
        BowPoseMode bowPoseMode,
        boolean allowIdleHealing,
        boolean keepAwake,
        BowPoseMode tridentPoseMode,
        BetterCombatPresetSpec combatPreset,
        TridentPoseStyle tridentPoseStyle,
        AttackSoundSpec attackSound,
        BowGrip bowGrip,
        boolean walkRunEnabled,
        boolean summonsFollowSummoner,
        boolean useHywTargetBlacklist,
        boolean customRunEnabled,
        double customRunMultiplier
) {
    /** The settings of a new unit in the editor. */
    public static final BehaviorExtensions DEFAULT = new BehaviorExtensions(false, true, false, false, true, 1.0,
            false, false, true, true, true, false, true, 0.9, true, 1.0, true, false, 1.0, false, false, false, 8.0,
            true, true, 0.2, -1.0, true, CombatStance.FREE_FIGHT, true, true, false, 2.0, 1.0, true, false, false,
            BowPoseMode.OFF, false, true, BowPoseMode.OFF, BetterCombatPresetSpec.DEFAULT, TridentPoseStyle.PLAYER,
            AttackSoundSpec.DEFAULT, BowGrip.NORMAL, true, true, false, false, 1.5);

    // Every check runs before any null is replaced, and the first failure throws with its own
    // message, so a record with two bad values reports only the earlier one in this order. DEFAULT
    // is built through here during class initialisation, so a default outside these bounds would
    // make the class fail to initialise.
    public BehaviorExtensions {
        range(siegeUnloadScaleExponent, 0, 4, "Unload scale exponent must be between 0 and 4");
        range(shieldSpeedMultiplier, 0, 1, "Shield speed multiplier must be between 0 and 1");
        range(volleyRangeMultiplier, 0.1, 8, "Volley range multiplier must be between 0.1 and 8");
        range(volleySpread, 0, 8, "Volley spread must be between 0 and 8");
        range(rangedStopDistance, 1, 128, "Ranged stop distance must be between 1 and 128 blocks");
        range(swimmingSpeedMultiplier, 0.1, 8, "Swimming speed multiplier must be between 0.1 and 8");
        // -1 is the one value let through outside 1..128, and it is matched exactly: -1.0 skips
        // the check, while -2 or 0.5 reach range and are rejected. NaN is not equal to -1, so
        // range rejects it too.
        if (retreatStartDistance != -1)
            range(retreatStartDistance, 1, 128, "Retreat start distance must be -1 or between 1 and 128 blocks");
        range(nearbyTargetIntervalSeconds, 0.1, 120, "Nearby target interval must be between 0.1 and 120 seconds");
        range(retreatSpeedMultiplier, 0.1, 8, "Retreat speed multiplier must be between 0.1 and 8");
        range(customRunMultiplier, 1, 4, "Run speed multiplier must be between 1 and 4");
        // Reassigning the compact-constructor parameters changes what the record stores, so these
        // seven accessors never return null, and each fallback is the same constant DEFAULT
        // passes.
        spawnStrategy = spawnStrategy == null ? CombatStance.FREE_FIGHT : spawnStrategy;
        bowPoseMode = bowPoseMode == null ? BowPoseMode.OFF : bowPoseMode;
        tridentPoseMode = tridentPoseMode == null ? BowPoseMode.OFF : tridentPoseMode;
        combatPreset = combatPreset == null ? BetterCombatPresetSpec.DEFAULT : combatPreset;
        tridentPoseStyle = tridentPoseStyle == null ? TridentPoseStyle.PLAYER : tridentPoseStyle;
        attackSound = attackSound == null ? AttackSoundSpec.DEFAULT : attackSound;
        bowGrip = bowGrip == null ? BowGrip.NORMAL : bowGrip;
    }

    // Bounds are inclusive, so 0 and 8 both pass for volleySpread. The isFinite test is what stops
    // NaN, which fails both comparisons and would otherwise slip through; it also rejects
    // infinities.
    private static void range(double value, double min, double max, String message) {
        if (!Double.isFinite(value) || value < min || value > max) throw new IllegalArgumentException(message);
    }

    /** The water speed multiplier in effect: the configured one when enabled, else 1. */
    public double effectiveSwimmingSpeedMultiplier() {
        // The stored multiplier is still range-checked while disabled; for example, disabled with
        // 0.2 gives 1.0 here.
        return swimmingSpeedMultiplierEnabled ? swimmingSpeedMultiplier : 1.0;
    }

    /** When a forced bow or trident stance is shown. */
    public enum BowPoseMode {
        OFF, ALWAYS, WHEN_TARGETING;

        /**
         * The switch has no default, so a constant added without a case here stops compiling
         * rather than returning a blank label.
         */
        public String label() {
            return switch (this) {
                case OFF -> "Off";
                case ALWAYS -> "Always";
                case WHEN_TARGETING -> "When targeting";
            };
        }

        /**
         * && binds before ||, so this reads as ALWAYS, or WHEN_TARGETING together with targeting.
         * OFF gives false either way, and WHEN_TARGETING with targeting false also gives false.
         */
        public boolean active(boolean targeting) {
            return this == ALWAYS || this == WHEN_TARGETING && targeting;
        }
    }
}
