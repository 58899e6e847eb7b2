/*
 * Decides, for the feature editor, which sections and fields to show and which range label and
 * help text to use for a combat feature. Each check is a pure static test over the feature's type,
 * its base result and its FeatureTuning. Fixed type and key sets hold the rules, and the public
 * predicates combine them, with outcomes and result feeding most of the others. In the checks that
 * take a tuning, a non-empty results collection replaces the single base result. No state changes,
 * so calls may come in any order.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Set;

public final class FeaturePresentation {
    private FeaturePresentation() {}

    /**
     * Types that get the projectile section; this set is separate from Type.projectile(), which
     * rangeLabel and hasProjectileResult consult.
     */
    private static final Set<CombatFeaturesSpec.Type> PROJECTILES = Set.of(CombatFeaturesSpec.Type.BOUNCE,
            CombatFeaturesSpec.Type.RETURN, CombatFeaturesSpec.Type.CHANNEL, CombatFeaturesSpec.Type.PROJECTILE_RAIN,
            CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE);
    /**
     * Keys of the projectile section; advancedField never lists them as advanced.
     */
    private static final Set<String> PROJECTILE_FIELDS = Set.of("shots", "speed", "spread", "projectileLifetime",
            "entityData");
    /**
     * Keys of the main section; like projectile keys, advancedField rejects them for every type.
     */
    private static final Set<String> MAIN_FIELDS = Set.of("area", "rainHeight", "rainSpread", "orbitRadius",
            "orbitHeight", "orbitCenter", "orbitSpeed", "deathAtPosition");
    /**
     * Visual and sound keys; advancedField hides all of them for DEATH_SPLIT and
     * DIRECTIONAL_GUARD.
     */
    private static final Set<String> VISUAL_FIELDS = Set.of("indicator", "particles", "shape", "particle",
            "particleArgs", "color", "refresh", "sound", "volume", "pitch", "animation", "indicatorCount", "activationCount");
    /**
     * Only these types keep the indicator, shape, refresh and indicatorCount keys.
     */
    private static final Set<CombatFeaturesSpec.Type> INDICATORS = Set.of(CombatFeaturesSpec.Type.COMBO,
            CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS,
            CombatFeaturesSpec.Type.COUNTER, CombatFeaturesSpec.Type.DEATH_ABILITY, CombatFeaturesSpec.Type.DELAYED_STRIKE,
            CombatFeaturesSpec.Type.DELAYED_ECHO, CombatFeaturesSpec.Type.TRAPS, CombatFeaturesSpec.Type.SLOW_TRAIL,
            CombatFeaturesSpec.Type.TERRITORY, CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE, CombatFeaturesSpec.Type.RESCUE_ALLY,
            CombatFeaturesSpec.Type.TAUNT, CombatFeaturesSpec.Type.PROJECTILE_RAIN, CombatFeaturesSpec.Type.ORBIT,
            CombatFeaturesSpec.Type.CLEANSE, CombatFeaturesSpec.Type.SILENCE, CombatFeaturesSpec.Type.BUFF_AURA,
            CombatFeaturesSpec.Type.DEBUFF_AURA, CombatFeaturesSpec.Type.KILL_STREAK, CombatFeaturesSpec.Type.ABSORB_DAMAGE);
    /**
     * Types whose behaviour is picked from a Result; most tuning-aware checks branch on membership
     * here.
     */
    private static final Set<CombatFeaturesSpec.Type> OUTCOMES = Set.of(CombatFeaturesSpec.Type.COMBO, CombatFeaturesSpec.Type.MARKS,
            CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.DEATH_ABILITY,
            CombatFeaturesSpec.Type.COUNTER);
    /**
     * Types that never show a power field in either power overload.
     */
    private static final Set<CombatFeaturesSpec.Type> NO_POWER = Set.of(CombatFeaturesSpec.Type.FURY, CombatFeaturesSpec.Type.PHASES,
            CombatFeaturesSpec.Type.PACK, CombatFeaturesSpec.Type.TERRITORY, CombatFeaturesSpec.Type.BOUNCE,
            CombatFeaturesSpec.Type.RETURN, CombatFeaturesSpec.Type.SUMMONS, CombatFeaturesSpec.Type.DECOY,
            CombatFeaturesSpec.Type.TAUNT, CombatFeaturesSpec.Type.SILENCE, CombatFeaturesSpec.Type.CLEANSE,
            CombatFeaturesSpec.Type.ALLY_SWAP, CombatFeaturesSpec.Type.SLOW_TRAIL, CombatFeaturesSpec.Type.GRAB,
            CombatFeaturesSpec.Type.LEAP);

    public static boolean projectileSection(CombatFeaturesSpec.Type type) { return PROJECTILES.contains(type); }
    public static boolean projectileField(String key) { return PROJECTILE_FIELDS.contains(key); }
    public static boolean mainField(String key) { return MAIN_FIELDS.contains(key); }
    public static boolean outcomes(CombatFeaturesSpec.Type type) { return OUTCOMES.contains(type); }
    /**
     * With an empty results collection the base result decides; otherwise base is ignored and
     * wanted must be in the collection. For example, MARKS with base STRIKE and results {EFFECT,
     * PUSH} gives true for PUSH and false for STRIKE. Types outside OUTCOMES always give false.
     */
    public static boolean result(CombatFeaturesSpec.Type type, CombatFeaturesSpec.Result base, FeatureTuning tuning, CombatFeaturesSpec.Result wanted) {
        return outcomes(type) && (tuning.results().isEmpty() ? base == wanted : tuning.results().contains(wanted));
    }
    /**
     * Because && binds tighter than ||, a type whose projectile() is true returns true without
     * looking at results; outcome types then need PROJECTILES chosen, by the same
     * empty-or-contains rule as result.
     */
    public static boolean hasProjectileResult(CombatFeaturesSpec.Rule rule) {
        return rule.type().projectile() || outcomes(rule.type()) && (rule.tuning().results().isEmpty()
                ? rule.result() == CombatFeaturesSpec.Result.PROJECTILES : rule.tuning().results().contains(CombatFeaturesSpec.Result.PROJECTILES));
    }
    /**
     * Non-outcome types pass unless listed in NO_POWER; outcome types also need a STRIKE, HEAL or
     * PROJECTILES result.
     */
    public static boolean power(CombatFeaturesSpec.Type type, CombatFeaturesSpec.Result result) {
        return !NO_POWER.contains(type) && (!outcomes(type) || result == CombatFeaturesSpec.Result.STRIKE
                || result == CombatFeaturesSpec.Result.HEAL || result == CombatFeaturesSpec.Result.PROJECTILES);
    }
    public static boolean power(CombatFeaturesSpec.Type type, CombatFeaturesSpec.Result result, FeatureTuning tuning) {
        if (NO_POWER.contains(type)) return false;
        // These three types lose the power field once any bonus is configured.
        if (Set.of(CombatFeaturesSpec.Type.ALLY_BARRIER, CombatFeaturesSpec.Type.LAST_STAND,
                CombatFeaturesSpec.Type.KILL_STREAK).contains(type) && !tuning.bonuses().isEmpty()) return false;
        if (!outcomes(type)) return true;
        // A non-empty results collection shows power if any entry is STRIKE, HEAL or PROJECTILES,
        // whatever the base is; e.g. COMBO with base EFFECT and results {EFFECT, HEAL} gives true.
        return tuning.results().isEmpty() ? power(type, result)
                : tuning.results().stream().anyMatch(r -> r == CombatFeaturesSpec.Result.STRIKE
                || r == CombatFeaturesSpec.Result.HEAL || r == CombatFeaturesSpec.Result.PROJECTILES);
    }
    public static boolean effectLevel(CombatFeaturesSpec.Type type, CombatFeaturesSpec.Result result, FeatureTuning tuning) {
        // GRAB and SLOW_TRAIL return true before the bonus check, even though NO_POWER hides their
        // power field.
        if (type == CombatFeaturesSpec.Type.GRAB || type == CombatFeaturesSpec.Type.SLOW_TRAIL) return true;
        if (type == CombatFeaturesSpec.Type.PHASES && !tuning.phases().isEmpty()) return false;
        // From here on, any bonus hides the effect level.
        if (!tuning.bonuses().isEmpty()) return false;
        return Set.of(CombatFeaturesSpec.Type.FURY, CombatFeaturesSpec.Type.PHASES, CombatFeaturesSpec.Type.PACK,
                CombatFeaturesSpec.Type.TERRITORY).contains(type) || result(type, result, tuning, CombatFeaturesSpec.Result.EFFECT);
    }
    /**
     * projectile() is tested first, so it takes precedence over AREA_RANGE membership and the
     * SOULS case.
     */
    public static String rangeLabel(CombatFeaturesSpec.Type type) {
        if (type.projectile()) return "Target range (blocks)";
        if (AREA_RANGE.contains(type)) return "Effect radius (blocks)";
        if (type == CombatFeaturesSpec.Type.SOULS) return "Enemy death detection range (blocks)";
        return "Activation range (blocks)";
    }
    /**
     * Tests AREA_RANGE, then SOULS, and otherwise falls back to the activation-range text.
     */
    public static String rangeHelp(CombatFeaturesSpec.Type type) {
        return AREA_RANGE.contains(type) ? "Radius used for nearby recipients or effects. A separate effect radius of zero uses this value."
                : type == CombatFeaturesSpec.Type.SOULS ? "Maximum distance at which an enemy death can grant souls."
                : "Maximum target distance before activation. Effect radius and physical reach are configured separately.";
    }
    /**
     * Declared after rangeLabel uses it, which works because static fields are set when the class
     * initialises, before any of its static methods run.
     */
    private static final Set<CombatFeaturesSpec.Type> AREA_RANGE = Set.of(CombatFeaturesSpec.Type.BUFF_AURA,
            CombatFeaturesSpec.Type.DEBUFF_AURA, CombatFeaturesSpec.Type.PACK, CombatFeaturesSpec.Type.TERRITORY,
            CombatFeaturesSpec.Type.PROJECTILE_BLOCK, CombatFeaturesSpec.Type.REFLECT, CombatFeaturesSpec.Type.WAR_CRY,
            CombatFeaturesSpec.Type.DAMAGE_BOND, CombatFeaturesSpec.Type.CLEANSE, CombatFeaturesSpec.Type.DEATH_ABILITY,
            CombatFeaturesSpec.Type.RESCUE_ALLY, CombatFeaturesSpec.Type.ALLY_BARRIER, CombatFeaturesSpec.Type.ALLY_SWAP,
            CombatFeaturesSpec.Type.CHAIN, CombatFeaturesSpec.Type.DELAYED_ECHO);
    /**
     * Uses the same set that selects the radius help text, so the two stay in step.
     */
    public static boolean recipientRadius(CombatFeaturesSpec.Type type) { return AREA_RANGE.contains(type); }
    /**
     * Each branch hides the plain duration once the type's own list is filled: bonuses for the
     * first five types, phases or bonuses for PHASES, and spawns for SUMMONS and DECOY.
     */
    public static boolean fallbackDuration(CombatFeaturesSpec.Type type, CombatFeaturesSpec.Result base, FeatureTuning tuning) {
        if (Set.of(CombatFeaturesSpec.Type.FURY, CombatFeaturesSpec.Type.TERRITORY, CombatFeaturesSpec.Type.PACK,
                CombatFeaturesSpec.Type.ALLY_BARRIER, CombatFeaturesSpec.Type.LAST_STAND).contains(type)) return tuning.bonuses().isEmpty();
        if (type == CombatFeaturesSpec.Type.PHASES) return tuning.phases().isEmpty() && tuning.bonuses().isEmpty();
        if (type == CombatFeaturesSpec.Type.SUMMONS || type == CombatFeaturesSpec.Type.DECOY) return tuning.spawns().isEmpty();
        // Outcome types keep it when EFFECT is chosen without bonuses, or SUMMON without spawns;
        // e.g. ENERGY with results {EFFECT} and one bonus gives false.
        if (outcomes(type)) return result(type, base, tuning, CombatFeaturesSpec.Result.EFFECT) && tuning.bonuses().isEmpty()
                || result(type, base, tuning, CombatFeaturesSpec.Result.SUMMON) && tuning.spawns().isEmpty();
        // Every type not matched above keeps the duration.
        return true;
    }
    public static boolean temporaryAttributes(CombatFeaturesSpec.Type type) {
        // aura() is checked first; non-aura types pass unless they are one of the six listed.
        return !type.aura() && !Set.of(CombatFeaturesSpec.Type.BOUNCE, CombatFeaturesSpec.Type.RETURN,
                CombatFeaturesSpec.Type.TRAPS, CombatFeaturesSpec.Type.SLOW_TRAIL, CombatFeaturesSpec.Type.DEATH_SPLIT,
                CombatFeaturesSpec.Type.DIRECTIONAL_GUARD).contains(type);
    }
    /**
     * Checks run top to bottom and the first match returns, so reordering them changes which keys
     * appear.
     */
    public static boolean advancedField(CombatFeaturesSpec.Type type, String key, CombatFeaturesSpec.Result base, FeatureTuning tuning) {
        if (projectileField(key) || mainField(key)) return false;
        if ((type == CombatFeaturesSpec.Type.DEATH_SPLIT || type == CombatFeaturesSpec.Type.DIRECTIONAL_GUARD)
                && VISUAL_FIELDS.contains(key)) return false;
        if ((type.aura() || type == CombatFeaturesSpec.Type.SLOW_TRAIL)
                && Set.of("particles", "animation", "activationCount").contains(key)) return false;
        if (type == CombatFeaturesSpec.Type.SLOW_TRAIL && Set.of("sound", "volume", "pitch").contains(key)) return false;
        if (Set.of("indicator", "shape", "refresh", "indicatorCount").contains(key) && !INDICATORS.contains(type)) return false;
        if (key.equals("sight") && type == CombatFeaturesSpec.Type.PACK) return false;
        if (key.equals("useLimit") && type == CombatFeaturesSpec.Type.PHASES && !tuning.phases().isEmpty()) return false;
        // allMatch is true on an empty phase list, so the key is hidden when there are neither
        // top-level bonuses nor phases carrying bonuses.
        if (key.equals("selectedBonusRecipients") && tuning.bonuses().isEmpty()
                && tuning.phases().stream().allMatch(p -> p.bonuses().isEmpty())) return false;
        if (key.equals("targetOrder") && type == CombatFeaturesSpec.Type.DEATH_ABILITY
                && !result(type, base, tuning, CombatFeaturesSpec.Result.PROJECTILES)) return false;
        // DEATH_ABILITY is also an outcome type, so this check must come before the SUMMON check
        // below: with deathAtPosition set, spawnOffset stays hidden even when SUMMON is chosen.
        if (key.equals("spawnOffset") && Set.of(CombatFeaturesSpec.Type.DEATH_SPLIT, CombatFeaturesSpec.Type.DEATH_ABILITY).contains(type)
                && tuning.flag("deathAtPosition")) return false;
        // For outcome types, push and lift depend only on a PUSH result, and the later checks are
        // skipped.
        if (outcomes(type) && Set.of("push", "lift").contains(key)) return result(type, base, tuning, CombatFeaturesSpec.Result.PUSH);
        if (outcomes(type) && key.equals("spawnOffset")) return result(type, base, tuning, CombatFeaturesSpec.Result.SUMMON);
        // DECOY with configured spawns hides decoyCount.
        if (key.equals("decoyCount") && type == CombatFeaturesSpec.Type.DECOY && !tuning.spawns().isEmpty()) return false;
        return true;
    }
}
