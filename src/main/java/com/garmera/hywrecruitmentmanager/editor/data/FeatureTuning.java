/*
 * Holds the tuning of one combat feature as a sparse map of string settings, plus lists of aura
 * bonuses, summons, activation results, health phases and timed attribute changes. A static
 * registry of Setting descriptors, filled once in the static block, gives each key its label,
 * kind, default text, numeric range, allowed choices and the feature types it applies to; INDEX
 * finds a descriptor by key. The compact constructor copies every input, caps list sizes and
 * checks each stored value against its descriptor, so any instance that exists has passed
 * validation. Reads fall back to the descriptor default, and with() and compact() build new
 * validated instances rather than changing this one.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Sparse, individually addressable tuning values for one feature row. */
public record FeatureTuning(Map<String, String> values,
        ImpactSpec impact,
        List<CombatFeaturesSpec.AuraRule> bonuses,
        List<Spawn> spawns,
        List<CombatFeaturesSpec.Result> results,
        List<Phase> phases,
        List<AttributeChange> attributes) {

    /**
     * Registry in registration order; fields(type) returns settings in this order. Its size also
     * caps the values map, since every stored key must be a registered one.
     */
    private static final List<Setting> FIELDS = new ArrayList<>();
    /**
     * Key-to-descriptor lookup, filled from FIELDS at the end of the static block and used by
     * validation, value() and compact().
     */
    private static final Map<String, Setting> INDEX = new HashMap<>();
    /**
     * Numeric keys that must hold whole numbers: "shots" = "3.0" passes because Math.rint(3.0) ==
     * 3.0, while "2.5" is rejected.
     */
    private static final Set<String> INTEGERS = Set.of("priority", "shots", "gain", "resourceLimit",
            "maxStacks", "equipmentDamage", "useLimit", "restedHits", "decoyCount", "indicatorCount", "activationCount");

    /**
     * Runs on every construction, including those from with() and compact(): normalise
     * silenceTypes, turn nulls into empty values, take immutable copies, enforce size caps, then
     * check each value by its setting's Kind.
     */
    public FeatureTuning {
        // Rewrite silenced feature types as canonical enum names; unknown names are rejected.
        if (values != null && values.containsKey("silenceTypes")) {
            // A blank value is stored as the empty string, which the setting's label treats as
            // "all features".
            String raw = values.get("silenceTypes");
            // Each comma-separated id is trimmed, upper-cased with Locale.ROOT and resolved
            // through Type.valueOf, so " charge, fury" becomes "CHARGE,FURY"; valueOf throws
            // IllegalArgumentException for a name that is not a Type constant.
            String normalized = raw.isBlank() ? "" : Arrays.stream(raw.split(","))
                    .map(String::trim)
                    .map(id -> CombatFeaturesSpec.Type.valueOf(
                            id.toUpperCase(Locale.ROOT)).name())
                    .collect(Collectors.joining(","));
            // The rewrite goes into a new HashMap, so the caller's map is left unchanged even when
            // it is mutable.
            HashMap<String, String> copy = new HashMap<>(values);
            copy.put("silenceTypes", normalized);
            values = copy;
        }
        // Map.copyOf takes an immutable snapshot and throws NullPointerException on null keys or
        // values; a null map becomes empty.
        values = values == null ? Map.of() : Map.copyOf(values);
        // A null impact becomes ImpactSpec.DEFAULT, so callers never see null here.
        impact = impact == null ? ImpactSpec.DEFAULT : impact;
        // Each list is copied with List.copyOf, which makes it immutable and rejects null
        // elements; a null list becomes empty.
        bonuses = bonuses == null ? List.of() : List.copyOf(bonuses);
        spawns = spawns == null ? List.of() : List.copyOf(spawns);
        results = results == null ? List.of() : List.copyOf(results);
        phases = phases == null ? List.of() : List.copyOf(phases);
        attributes = attributes == null ? List.of() : List.copyOf(attributes);
        // Caps the total across all spawn entries, not each entry: counts 30, 30 and 5 sum to 65
        // and are rejected even though each passes Spawn's own 1–64 check.
        if (spawns.stream().mapToInt(Spawn::count).sum() > 64) {
            throw new IllegalArgumentException("At most 64 summoned mobs per activation");
        }
        // Size caps: at most 16 bonuses, spawns, phases and attribute changes, and at most 6
        // results. Results must also be distinct by equals(), since [A, A] gives a HashSet of size
        // 1, which differs from 2.
        if (values.size() > FIELDS.size() || bonuses.size() > 16 || spawns.size() > 16
                || results.size() > 6 || new HashSet<>(results).size() != results.size()
                || phases.size() > 16 || attributes.size() > 16) {
            throw new IllegalArgumentException("Too many feature settings or duplicate activation results");
        }
        // Every stored key and value is checked; defaults are not stored here, so they are not
        // re-checked.
        for (var entry : values.entrySet()) {
            Setting field = INDEX.get(entry.getKey());
            // Any key not registered in the static block is rejected, so a typo can never sit
            // silently in values.
            if (field == null) {
                throw new IllegalArgumentException("Unknown feature setting: " + entry.getKey());
            }
            String value = entry.getValue();
            // The length cap applies before parsing, whatever the kind.
            if (value.length() > 16_384) {
                throw new IllegalArgumentException("Feature setting is too long");
            }
            // The switch covers all five Kind constants; a new Kind needs its own branch here.
            switch (field.kind()) {
                case NUMBER -> {
                    // parseDouble throws NumberFormatException, an IllegalArgumentException, on
                    // non-numeric text; it accepts forms such as "1e2", and "NaN" or "Infinity"
                    // parse but then fail the isFinite test.
                    double number = Double.parseDouble(value);
                    if (!Double.isFinite(number) || number < field.min() || number > field.max()
                            || (INTEGERS.contains(field.key()) && number != Math.rint(number))) {
                        throw new IllegalArgumentException(field.label() + " must be between "
                                + field.min() + " and " + field.max()
                                + (INTEGERS.contains(field.key()) ? " (whole number)" : ""));
                    }
                }
                case FLAG -> {
                    // Only the exact lowercase strings are accepted; "TRUE" is rejected here even
                    // though Boolean.parseBoolean in flag() would read it as true.
                    if (!value.equals("true") && !value.equals("false")) {
                        throw new IllegalArgumentException("Invalid toggle: " + field.key());
                    }
                }
                case CHOICE -> {
                    // Membership is exact and case-sensitive, so "ring" fails for shape, whose
                    // choices are upper case.
                    if (!field.choices().contains(value)) {
                        throw new IllegalArgumentException("Invalid choice: " + field.key());
                    }
                }
                case RESOURCE -> {
                    // The results of these calls are discarded, so they matter only for any
                    // exception they raise. The sound key is passed on even when blank, while
                    // other resource keys skip blank values.
                    if (field.key().equals("sound")) SoundChoices.entries(value);
                    else if (!value.isBlank()) EntitySpec.resource(value);
                }
                case TEXT -> {
                    // Only color gets a format check: exactly six hex digits with no leading '#',
                    // so "FFC04A" passes and "#FFC04A" fails; other text settings are only
                    // length-checked.
                    if (field.key().equals("color") && !value.matches("[0-9a-fA-F]{6}")) {
                        throw new IllegalArgumentException("Color must be six RGB hex digits");
                    }
                }
            }
        }
    }

    /** @param types effect families affected; empty = every feature family. */
    public record Setting(String key, String label, Kind kind, String initial,
            double min, double max, List<String> choices, Set<CombatFeaturesSpec.Type> types) {
        /**
         * An empty types set matches every feature type: "indicator" is registered with no types
         * and applies everywhere, while "rainHeight" applies only to PROJECTILE_RAIN.
         */
        public boolean applies(CombatFeaturesSpec.Type type) {
            return types.isEmpty() || types.contains(type);
        }
    }

    /**
     * Selects the validation branch in the constructor and the registration helper used in the
     * static block.
     */
    public enum Kind { NUMBER, FLAG, CHOICE, RESOURCE, TEXT }
    /**
     * One summon entry. The 1–64 count check is per entry; the enclosing constructor also caps the
     * sum over all entries.
     */
    public record Spawn(String mobId, int count, double chance, double delaySeconds,
            double intervalSeconds, double lifetimeSeconds, boolean infinite) {
        /**
         * mobId is first passed through EntitySpec.resource and stored as returned. Chance must be
         * 0–100, delay 0–300 seconds, and interval and lifetime 0.05–86400 seconds, all inclusive
         * and finite.
         */
        public Spawn {
            mobId = EntitySpec.resource(mobId);
            if (count < 1 || count > 64 || !finite(chance, 0, 100) || !finite(delaySeconds, 0, 300)
                    || !finite(intervalSeconds, .05, 86400) || !finite(lifetimeSeconds, .05, 86400)) {
                throw new IllegalArgumentException("Invalid summon settings");
            }
        }
        /**
         * These defaults pass the checks above: one zombie, chance 100, no delay, the minimum
         * interval of 0.05, lifetime 30 and infinite set.
         */
        public static Spawn defaults() { return new Spawn("minecraft:zombie", 1, 100, 0, .05, 30, true); }
    }
    /**
     * One timed attribute change with the sides it applies to.
     */
    public record AttributeChange(String attribute, double amount, int operation,
            double duration, Set<CombatFeaturesSpec.Side> sides) {
        /**
         * attribute is passed through EntitySpec.resource and stored as returned.
         */
        public AttributeChange {
            attribute = EntitySpec.resource(attribute);
            // Null sides default to SELF alone, and an explicitly empty set is rejected below. The
            // operation must be 0, 1 or 2, the amount within ±1,000,000 and the duration
            // 0.05–86400.
            sides = sides == null ? Set.of(CombatFeaturesSpec.Side.SELF) : Set.copyOf(sides);
            if (!finite(amount, -1_000_000, 1_000_000) || operation < 0 || operation > 2
                    || !finite(duration, .05, 86400) || sides.isEmpty()) {
                throw new IllegalArgumentException("Invalid temporary attribute bonus");
            }
        }
    }
    /**
     * A health threshold with its own aura bonuses.
     */
    public record Phase(double healthPercent, List<CombatFeaturesSpec.AuraRule> bonuses) {
        /**
         * healthPercent must be 0–100 inclusive; bonuses follow the same null-to-empty,
         * immutable-copy and 16-entry cap rules as the outer record.
         */
        public Phase {
            bonuses = bonuses == null ? List.of() : List.copyOf(bonuses);
            if (!finite(healthPercent, 0, 100) || bonuses.size() > 16) {
                throw new IllegalArgumentException("Invalid combat phase");
            }
        }
    }
    /**
     * Six-argument form for callers without attribute changes; attributes becomes an empty list.
     */
    public FeatureTuning(Map<String, String> values, ImpactSpec impact,
            List<CombatFeaturesSpec.AuraRule> bonuses,
            List<Spawn> spawns, List<CombatFeaturesSpec.Result> results, List<Phase> phases) {
        this(values, impact, bonuses, spawns, results, phases, List.of());
    }

    /**
     * The default is stored as text via "" + initial, so 8 becomes "8.0" and .5 becomes "0.5".
     * compact() compares stored strings with this text, so a stored "8" is not treated as equal to
     * the default.
     */
    private static void number(String key, String label, double initial, double min, double max,
            CombatFeaturesSpec.Type... types) {
        FIELDS.add(new Setting(key, label, Kind.NUMBER, "" + initial, min, max, List.of(), Set.of(types)));
    }
    /**
     * Stores "true" or "false", the only strings the FLAG check accepts; min and max are unused
     * and set to 0.
     */
    private static void flag(String key, String label, boolean initial, CombatFeaturesSpec.Type... types) {
        FIELDS.add(new Setting(key, label, Kind.FLAG, "" + initial, 0, 0, List.of(), Set.of(types)));
    }
    /**
     * min and max are unused for choices; validation checks only membership in choices.
     */
    private static void choice(String key, String label, String initial, List<String> choices,
            CombatFeaturesSpec.Type... types) {
        FIELDS.add(new Setting(key, label, Kind.CHOICE, initial, 0, 0, choices, Set.of(types)));
    }
    /**
     * A blank default is allowed, since the constructor skips blank non-sound resources.
     */
    private static void resource(String key, String label, String initial, CombatFeaturesSpec.Type... types) {
        FIELDS.add(new Setting(key, label, Kind.RESOURCE, initial, 0, 0, List.of(), Set.of(types)));
    }
    /**
     * Text settings get only the length check, apart from color.
     */
    private static void text(String key, String label, String initial, CombatFeaturesSpec.Type... types) {
        FIELDS.add(new Setting(key, label, Kind.TEXT, initial, 0, 0, List.of(), Set.of(types)));
    }

    static {
        // Registration order below is the order fields(type) returns. Settings registered without
        // types apply to every feature type.
        flag("indicator", "Show area / preparation indicator", true);
        flag("particles", "Show activation particles", true);
        // An integer key; 0 is inside the range and the label marks it as automatic.
        number("indicatorCount", "Area particle count (0 = automatic)", 0, 0, 256);
        number("activationCount", "Activation particle count", 8, 0, 128);
        choice("shape", "Visual indicator shape (effect radius stays spherical)", "RING",
                List.of("RING", "SPHERE", "SQUARE"));
        resource("particle", "Particle type", "minecraft:end_rod");
        text("particleArgs", "Particle parameters", "");
        text("color", "Indicator RGB color", "FFC04A");
        // The minimum equals the default, so the refresh can be slowed but not made faster than
        // 0.5 seconds.
        number("refresh", "Indicator refresh (seconds)", .5, .5, 5);
        resource("sound", "Activation sound", "");
        number("volume", "Sound volume", 1, 0, 4);
        number("pitch", "Sound pitch", 1, .1, 2);
        // Limited to the two aura types, unlike the other sound settings, which apply everywhere.
        number("soundInterval", "Aura sound interval (seconds)", 5, .05, 86400,
                CombatFeaturesSpec.Type.BUFF_AURA, CombatFeaturesSpec.Type.DEBUFF_AURA);
        choice("animation", "Activation animation", "NONE", List.of("NONE", "BOW", "BOW_FORWARD", "TRIDENT",
                "DROWNED_TRIDENT", "SPIN", "DASH", "SLAM", "PARRY", "SUMMON"));
        // An integer key limited to −100–100.
        number("priority", "Activation priority", 0, -100, 100,
                CombatFeaturesSpec.Type.CHARGE, CombatFeaturesSpec.Type.FURY, CombatFeaturesSpec.Type.WAR_CRY,
                CombatFeaturesSpec.Type.RESCUE_ALLY, CombatFeaturesSpec.Type.TERRITORY, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.DELAYED_STRIKE,
                CombatFeaturesSpec.Type.TRAPS, CombatFeaturesSpec.Type.GRAB,
                CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE, CombatFeaturesSpec.Type.PACK,
                CombatFeaturesSpec.Type.CHANNEL, CombatFeaturesSpec.Type.ALLY_BARRIER, CombatFeaturesSpec.Type.TAUNT,
                CombatFeaturesSpec.Type.PHASES, CombatFeaturesSpec.Type.SUMMONS, CombatFeaturesSpec.Type.LEAP,
                CombatFeaturesSpec.Type.ALLY_SWAP, CombatFeaturesSpec.Type.DECOY,
                CombatFeaturesSpec.Type.SLOW_TRAIL, CombatFeaturesSpec.Type.PROJECTILE_RAIN,
                CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE,
                CombatFeaturesSpec.Type.CLEANSE, CombatFeaturesSpec.Type.SILENCE,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.CHAIN, CombatFeaturesSpec.Type.BLEED,
                CombatFeaturesSpec.Type.MOVEMENT_PENALTY, CombatFeaturesSpec.Type.ARMOR_BREAK,
                CombatFeaturesSpec.Type.DELAYED_ECHO);
        // Covers every type listed for priority plus EXECUTE, LIFESTEAL, COUNTER, LAST_STAND,
        // DIRECTIONAL_GUARD, KILL_STREAK, DEATH_SPLIT and DEATH_ABILITY.
        number("chance", "Activation chance (%)", 100, 0, 100,
                CombatFeaturesSpec.Type.CHARGE, CombatFeaturesSpec.Type.FURY, CombatFeaturesSpec.Type.WAR_CRY,
                CombatFeaturesSpec.Type.RESCUE_ALLY, CombatFeaturesSpec.Type.TERRITORY, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.DELAYED_STRIKE,
                CombatFeaturesSpec.Type.TRAPS, CombatFeaturesSpec.Type.GRAB,
                CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE, CombatFeaturesSpec.Type.PACK,
                CombatFeaturesSpec.Type.CHANNEL, CombatFeaturesSpec.Type.ALLY_BARRIER, CombatFeaturesSpec.Type.TAUNT,
                CombatFeaturesSpec.Type.PHASES, CombatFeaturesSpec.Type.SUMMONS, CombatFeaturesSpec.Type.LEAP,
                CombatFeaturesSpec.Type.ALLY_SWAP, CombatFeaturesSpec.Type.DECOY,
                CombatFeaturesSpec.Type.SLOW_TRAIL, CombatFeaturesSpec.Type.PROJECTILE_RAIN,
                CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE,
                CombatFeaturesSpec.Type.CLEANSE, CombatFeaturesSpec.Type.SILENCE,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.CHAIN, CombatFeaturesSpec.Type.BLEED,
                CombatFeaturesSpec.Type.MOVEMENT_PENALTY, CombatFeaturesSpec.Type.ARMOR_BREAK,
                CombatFeaturesSpec.Type.DELAYED_ECHO, CombatFeaturesSpec.Type.EXECUTE,
                CombatFeaturesSpec.Type.LIFESTEAL, CombatFeaturesSpec.Type.COUNTER,
                CombatFeaturesSpec.Type.LAST_STAND,
                CombatFeaturesSpec.Type.DIRECTIONAL_GUARD, CombatFeaturesSpec.Type.KILL_STREAK,
                CombatFeaturesSpec.Type.DEATH_SPLIT, CombatFeaturesSpec.Type.DEATH_ABILITY);
        flag("selectedBonusRecipients", "Use selected bonus recipients", false,
                CombatFeaturesSpec.Type.FURY, CombatFeaturesSpec.Type.PHASES,
                CombatFeaturesSpec.Type.PACK, CombatFeaturesSpec.Type.TERRITORY,
                CombatFeaturesSpec.Type.ALLY_BARRIER, CombatFeaturesSpec.Type.LAST_STAND,
                CombatFeaturesSpec.Type.KILL_STREAK);
        flag("sight", "Require line of sight", true, CombatFeaturesSpec.Type.CHARGE,
                CombatFeaturesSpec.Type.DELAYED_STRIKE, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.COMBO, CombatFeaturesSpec.Type.GRAB,
                CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE, CombatFeaturesSpec.Type.TRAPS,
                CombatFeaturesSpec.Type.PACK, CombatFeaturesSpec.Type.CHANNEL,
                CombatFeaturesSpec.Type.TAUNT, CombatFeaturesSpec.Type.SUMMONS,
                CombatFeaturesSpec.Type.LEAP, CombatFeaturesSpec.Type.DECOY,
                CombatFeaturesSpec.Type.SLOW_TRAIL, CombatFeaturesSpec.Type.PROJECTILE_RAIN,
                CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE,
                CombatFeaturesSpec.Type.SILENCE, CombatFeaturesSpec.Type.COUNTER);
        choice("targetOrder", "Target priority", "LOWEST_HEALTH", List.of("LOWEST_HEALTH", "NEAREST",
                        "FARTHEST", "HIGHEST_HEALTH", "RANDOM"), CombatFeaturesSpec.Type.CHAIN,
                CombatFeaturesSpec.Type.RESCUE_ALLY, CombatFeaturesSpec.Type.ALLY_BARRIER,
                CombatFeaturesSpec.Type.ALLY_SWAP, CombatFeaturesSpec.Type.DEATH_ABILITY);
        // The default of 0 is inside the range and, by the label, falls back to the feature's
        // range.
        number("area", "Effect radius (0 = use range)", 0, 0, 64,
                CombatFeaturesSpec.Type.COMBO, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.MARKS,
                CombatFeaturesSpec.Type.CHAIN, CombatFeaturesSpec.Type.DELAYED_STRIKE,
                CombatFeaturesSpec.Type.DELAYED_ECHO, CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE,
                CombatFeaturesSpec.Type.RESCUE_ALLY, CombatFeaturesSpec.Type.TERRITORY,
                CombatFeaturesSpec.Type.TRAPS, CombatFeaturesSpec.Type.SLOW_TRAIL,
                CombatFeaturesSpec.Type.ALLY_BARRIER, CombatFeaturesSpec.Type.ALLY_SWAP,
                CombatFeaturesSpec.Type.TAUNT, CombatFeaturesSpec.Type.CLEANSE,
                CombatFeaturesSpec.Type.SILENCE, CombatFeaturesSpec.Type.WAR_CRY,
                CombatFeaturesSpec.Type.PACK, CombatFeaturesSpec.Type.BUFF_AURA,
                CombatFeaturesSpec.Type.DEBUFF_AURA, CombatFeaturesSpec.Type.DEATH_ABILITY,
                CombatFeaturesSpec.Type.COUNTER, CombatFeaturesSpec.Type.DAMAGE_BOND,
                CombatFeaturesSpec.Type.PROJECTILE_BLOCK, CombatFeaturesSpec.Type.REFLECT,
                CombatFeaturesSpec.Type.DECOY);
        // LIFESTEAL is among these types, and compact() keeps this key for LIFESTEAL even when it
        // equals "DIRECT".
        choice("attackFilter", "Count / affect attacks", "DIRECT", List.of("DIRECT", "PROJECTILE", "ALL"),
                CombatFeaturesSpec.Type.COMBO, CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.BLEED, CombatFeaturesSpec.Type.MOVEMENT_PENALTY,
                CombatFeaturesSpec.Type.ARMOR_BREAK, CombatFeaturesSpec.Type.DELAYED_ECHO,
                CombatFeaturesSpec.Type.EXECUTE, CombatFeaturesSpec.Type.CHARGED_NEXT_ATTACK,
                CombatFeaturesSpec.Type.LIFESTEAL);
        flag("followTarget", "Follow marked target", false, CombatFeaturesSpec.Type.DELAYED_STRIKE,
                CombatFeaturesSpec.Type.DELAYED_ECHO);
        // An integer key, 1–64 projectiles.
        number("shots", "Projectiles per activation", 1, 1, 64, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.DEATH_ABILITY,
                CombatFeaturesSpec.Type.COUNTER);
        number("speed", "Projectile speed", 1.5, .1, 10,
                CombatFeaturesSpec.Type.CHANNEL, CombatFeaturesSpec.Type.PROJECTILE_RAIN,
                CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE,
                CombatFeaturesSpec.Type.COMBO, CombatFeaturesSpec.Type.MARKS,
                CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS,
                CombatFeaturesSpec.Type.DEATH_ABILITY, CombatFeaturesSpec.Type.COUNTER);
        number("spread", "Projectile inaccuracy", 0, 0, 20,
                CombatFeaturesSpec.Type.CHANNEL, CombatFeaturesSpec.Type.PROJECTILE_RAIN,
                CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE,
                CombatFeaturesSpec.Type.COMBO, CombatFeaturesSpec.Type.MARKS,
                CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS,
                CombatFeaturesSpec.Type.DEATH_ABILITY, CombatFeaturesSpec.Type.COUNTER);
        number("projectileLifetime", "Projectile lifetime (seconds)", 10, .05, 86400,
                CombatFeaturesSpec.Type.CHANNEL, CombatFeaturesSpec.Type.PROJECTILE_RAIN,
                CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE,
                CombatFeaturesSpec.Type.COMBO, CombatFeaturesSpec.Type.MARKS,
                CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS,
                CombatFeaturesSpec.Type.DEATH_ABILITY, CombatFeaturesSpec.Type.COUNTER);
        text("entityData", "Projectile data (SNBT)", "", CombatFeaturesSpec.Type.CHANNEL,
                CombatFeaturesSpec.Type.PROJECTILE_RAIN, CombatFeaturesSpec.Type.ORBIT,
                CombatFeaturesSpec.Type.CROSSFIRE, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.DEATH_ABILITY,
                CombatFeaturesSpec.Type.COUNTER);
        // Shared by both charge types and LEAP.
        number("moveSpeed", "Horizontal movement speed", 0.31, 0, 3,
                CombatFeaturesSpec.Type.CHARGE, CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE,
                CombatFeaturesSpec.Type.LEAP);
        number("jumpHeight", "Leap vertical velocity", 0.5, 0, 3, CombatFeaturesSpec.Type.LEAP);
        number("leapDistance", "Leap landing distance", 3, .25, 16, CombatFeaturesSpec.Type.LEAP);
        number("contact", "Contact distance beyond body widths", 1.5, 0, 8,
                CombatFeaturesSpec.Type.CHARGE, CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE);
        // Also applies to the projectile-firing resource types (COMBO, MARKS, ENERGY, SOULS),
        // DEATH_ABILITY and COUNTER.
        number("push", "Push / pull strength", 0.8, 0, 3,
                CombatFeaturesSpec.Type.GRAB, CombatFeaturesSpec.Type.RESCUE_ALLY,
                CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.DEATH_ABILITY,
                CombatFeaturesSpec.Type.COUNTER);
        number("lift", "Push vertical velocity", 0.15, 0, 3, CombatFeaturesSpec.Type.RESCUE_ALLY,
                CombatFeaturesSpec.Type.BREAKTHROUGH_CHARGE, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.DEATH_ABILITY,
                CombatFeaturesSpec.Type.COUNTER);
        // Rain geometry settings; both apply only to PROJECTILE_RAIN.
        number("rainHeight", "Rain spawn height", 8, .25, 64, CombatFeaturesSpec.Type.PROJECTILE_RAIN);
        number("rainSpread", "Rain spread diameter", 4, 0, 64, CombatFeaturesSpec.Type.PROJECTILE_RAIN);
        // Shared by ORBIT and CROSSFIRE, like orbitHeight and orbitCenter below.
        number("orbitRadius", "Orbit / crossfire radius", 1, .25, 16, CombatFeaturesSpec.Type.ORBIT,
                CombatFeaturesSpec.Type.CROSSFIRE);
        // The range allows negative values down to −10.
        number("orbitSpeed", "Orbit rotations per second", 1, -10, 10, CombatFeaturesSpec.Type.ORBIT);
        number("orbitHeight", "Formation height above center", 0.2, -8, 32,
                CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE);
        choice("orbitCenter", "Projectile formation center", "CASTER", List.of("CASTER", "TARGET"),
                CombatFeaturesSpec.Type.ORBIT, CombatFeaturesSpec.Type.CROSSFIRE);
        flag("realOrbit", "Show real orbiting projectiles", true, CombatFeaturesSpec.Type.ORBIT);
        flag("channelMove", "Allow movement while channeling", false, CombatFeaturesSpec.Type.CHANNEL);
        flag("channelCancel", "Cancel channel on lost sight / target", true, CombatFeaturesSpec.Type.CHANNEL);
        // A percentage of speed kept after a bounce; 100 keeps it all.
        number("bounceLoss", "Speed retained after bounce (%)", 90, 0, 100, CombatFeaturesSpec.Type.BOUNCE);
        flag("bounceAim", "Aim bounce toward enemy", false, CombatFeaturesSpec.Type.BOUNCE);
        text("blockFilter", "Allowed block IDs (comma separated; empty = all)", "", CombatFeaturesSpec.Type.BOUNCE);
        number("returnSpeed", "Returning projectile speed", 1.5, .1, 10, CombatFeaturesSpec.Type.RETURN);
        number("returnDistance", "Return arrival distance", 1, .1, 8, CombatFeaturesSpec.Type.RETURN);
        // An integer key, at least 1 per hit or kill.
        number("gain", "Resource gained per hit / kill", 1, 1, 64, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.KILL_STREAK);
        // An integer key allowing up to 4096.
        number("resourceLimit", "Resource / mark limit", 64, 1, 4096, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS);
        number("decay", "Resource / mark expiry (0 = never)", 0, 0, 86400,
                CombatFeaturesSpec.Type.COMBO, CombatFeaturesSpec.Type.MARKS,
                CombatFeaturesSpec.Type.ENERGY, CombatFeaturesSpec.Type.SOULS);
        flag("resetTarget", "Reset resource on target change", false, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY);
        flag("resourceIndicator", "Show resource indicator", false, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.KILL_STREAK,
                CombatFeaturesSpec.Type.ABSORB_DAMAGE);
        text("mobFilter", "Eligible mob IDs (comma separated; empty = all)", "",
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.KILL_STREAK,
                CombatFeaturesSpec.Type.PACK);
        number("chainFalloff", "Damage retained per chain target (%)", 100, 0, 100,
                CombatFeaturesSpec.Type.CHAIN);
        number("movementThreshold", "Movement damage threshold (blocks)", 0.3, 0, 16,
                CombatFeaturesSpec.Type.MOVEMENT_PENALTY);
        choice("movementKind", "Punished movement", "ANY", List.of("ANY", "SPRINT", "JUMP"),
                CombatFeaturesSpec.Type.MOVEMENT_PENALTY);
        flag("stackDamage", "Stack repeated marks", false, CombatFeaturesSpec.Type.BLEED,
                CombatFeaturesSpec.Type.MOVEMENT_PENALTY);
        number("maxStacks", "Maximum mark stacks", 8, 1, 64, CombatFeaturesSpec.Type.BLEED,
                CombatFeaturesSpec.Type.MOVEMENT_PENALTY);
        choice("armorMode", "Armor reduction mode", "FLAT", List.of("FLAT", "PERCENT"),
                CombatFeaturesSpec.Type.ARMOR_BREAK);
        number("toughness", "Armor toughness reduction", 0, 0, 10000, CombatFeaturesSpec.Type.ARMOR_BREAK);
        number("equipmentDamage", "Armor durability damage", 0, 0, 10000, CombatFeaturesSpec.Type.ARMOR_BREAK);
        number("absorbPercent", "Incoming damage stored (%)", 25, 0, 100,
                CombatFeaturesSpec.Type.ABSORB_DAMAGE);
        number("storageExpiry", "Stored damage expiry (0 = never)", 0, 0, 86400,
                CombatFeaturesSpec.Type.ABSORB_DAMAGE);
        // Stored as "156.9", so only that exact text compacts away.
        number("guardAngle", "Guard angle (degrees)", 156.9, 0, 360, CombatFeaturesSpec.Type.DIRECTIONAL_GUARD);
        number("projectileGuard", "Projectile reduction (%)", 25, 0, 100,
                CombatFeaturesSpec.Type.DIRECTIONAL_GUARD);
        text("damageFilter", "Eligible damage type IDs (comma separated)", "",
                CombatFeaturesSpec.Type.ADAPTIVE_DEFENSE);
        flag("separateDefense", "Remember damage types separately", false,
                CombatFeaturesSpec.Type.ADAPTIVE_DEFENSE);
        // An integer key; 0 is allowed and, by the label, means unlimited.
        number("useLimit", "Maximum activations (0 = unlimited)", 1, 0, 64,
                CombatFeaturesSpec.Type.LAST_STAND, CombatFeaturesSpec.Type.WAR_CRY,
                CombatFeaturesSpec.Type.PHASES);
        // Not in INTEGERS, so fractional health such as 0.5 above the minimum of 1 is accepted.
        number("surviveHealth", "Health retained on lethal damage", 1, 1, 1_000_000,
                CombatFeaturesSpec.Type.LAST_STAND);
        text("projectileFilter", "Eligible projectile IDs (comma separated)", "",
                CombatFeaturesSpec.Type.PROJECTILE_BLOCK, CombatFeaturesSpec.Type.REFLECT);
        number("reflectDamage", "Reflected damage multiplier", 1, 0, 100,
                CombatFeaturesSpec.Type.REFLECT);
        flag("destroyProjectile", "Destroy intercepted projectile", true,
                CombatFeaturesSpec.Type.PROJECTILE_BLOCK);
        choice("bondDistribution", "Damage sharing", "FIRST", List.of("FIRST", "SPLIT"),
                CombatFeaturesSpec.Type.DAMAGE_BOND);
        number("bondMinHealth", "Protector minimum health", 1, 0, 1_000_000,
                CombatFeaturesSpec.Type.DAMAGE_BOND);
        number("tauntDuration", "Forced target duration (seconds)", 5, .05, 86400,
                CombatFeaturesSpec.Type.TAUNT);
        text("cleanseEffects", "Effects to cleanse (comma separated)", "",
                CombatFeaturesSpec.Type.CLEANSE);
        flag("cleanseAll", "Cleanse all harmful effects", false, CombatFeaturesSpec.Type.CLEANSE);
        number("lifestealCap", "Healing cap per hit (0 = unlimited)", 0, 0, 1_000_000,
                CombatFeaturesSpec.Type.LIFESTEAL);
        flag("multiplyRested", "Use a damage multiplier", false,
                CombatFeaturesSpec.Type.CHARGED_NEXT_ATTACK);
        number("restedHits", "Empowered hits per charge", 1, 1, 64,
                CombatFeaturesSpec.Type.CHARGED_NEXT_ATTACK);
        number("zonePulse", "Zone pulse interval (seconds)", 1, .05, 60,
                CombatFeaturesSpec.Type.TRAPS, CombatFeaturesSpec.Type.SLOW_TRAIL);
        number("slowDuration", "Trail slowing duration (seconds)", 1.5, .05, 86400,
                CombatFeaturesSpec.Type.SLOW_TRAIL);
        flag("trapConsumed", "Consume trap on trigger", true, CombatFeaturesSpec.Type.TRAPS);
        choice("territoryAnchor", "Territory center", "FIRST_COMBAT",
                List.of("FIRST_COMBAT", "FOLLOW", "RESET_AFTER_COMBAT"),
                CombatFeaturesSpec.Type.TERRITORY);
        flag("infiniteAura", "Infinite aura effect duration", false,
                CombatFeaturesSpec.Type.BUFF_AURA, CombatFeaturesSpec.Type.DEBUFF_AURA);
        // The only key the constructor normalises; stored values are canonical Type names joined
        // by commas with no spaces.
        text("silenceTypes", "Features to silence (comma separated; empty = all)", "",
                CombatFeaturesSpec.Type.SILENCE);
        choice("cooldownGroup", "Reduce ability cooldowns", "ALL",
                List.of("ALL", "FEATURES", "PROJECTILES_POTIONS", "SKILLS", "SPELLS"),
                CombatFeaturesSpec.Type.WAR_CRY);
        // An integer key, 1–64 decoys.
        number("decoyCount", "Decoy count", 1, 1, 64, CombatFeaturesSpec.Type.DECOY);
        flag("decoyMove", "Allow decoy native movement", false, CombatFeaturesSpec.Type.DECOY);
        number("spawnOffset", "Summon / decoy offset", 2, 0, 16, CombatFeaturesSpec.Type.SUMMONS,
                CombatFeaturesSpec.Type.DECOY, CombatFeaturesSpec.Type.DEATH_SPLIT,
                CombatFeaturesSpec.Type.DEATH_ABILITY, CombatFeaturesSpec.Type.COMBO,
                CombatFeaturesSpec.Type.MARKS, CombatFeaturesSpec.Type.ENERGY,
                CombatFeaturesSpec.Type.SOULS, CombatFeaturesSpec.Type.COUNTER);
        flag("deathAtPosition", "Spawn at death position", false,
                CombatFeaturesSpec.Type.DEATH_SPLIT, CombatFeaturesSpec.Type.DEATH_ABILITY);
        flag("allowChildSplit", "Allow summoned children to split", false, CombatFeaturesSpec.Type.DEATH_SPLIT);
        // INDEX is filled only after every registration, so each key maps to its descriptor; if
        // two settings shared a key, the later one would win here.
        for (Setting field : FIELDS) INDEX.put(field.key(), field);
    }
    /**
     * Declared after the static block, so the registry is complete when it is built; it holds no
     * values, empty lists and ImpactSpec.DEFAULT.
     */
    public static final FeatureTuning DEFAULT =
            new FeatureTuning(Map.of(), null, null, null, null, null);
    /**
     * Returns an immutable list, since Stream.toList gives one, of the settings whose
     * applies(type) is true, in registration order.
     */
    public static List<Setting> fields(CombatFeaturesSpec.Type type) {
        return FIELDS.stream().filter(field -> field.applies(type)).toList();
    }
    /** Drops values equal to their defaults, except attackFilter on lifesteal features. */
    public FeatureTuning compact(CombatFeaturesSpec.Type type) {
        // Works on a copy; this instance is left unchanged.
        HashMap<String, String> copy = new HashMap<>(values);
        // An entry is dropped when its text equals the descriptor's default, unless type is
        // LIFESTEAL and the key is attackFilter. "volume" = "1.0" is dropped, "volume" = "1" is
        // kept, and attackFilter = "DIRECT" stays for LIFESTEAL. INDEX.get cannot return null
        // here, since the constructor rejects unknown keys.
        copy.entrySet().removeIf(entry -> (type != CombatFeaturesSpec.Type.LIFESTEAL
                        || !entry.getKey().equals("attackFilter"))
                && entry.getValue().equals(INDEX.get(entry.getKey()).initial()));
        // All other components are carried over, and the new instance is validated again.
        return new FeatureTuning(copy, impact, bonuses, spawns, results, phases, attributes);
    }
    /**
     * A stored value wins; otherwise the registered default is returned.
     */
    public String value(String key) {
        String explicit = values.get(key);
        if (explicit != null) return explicit;
        Setting field = INDEX.get(key);
        // Unknown keys throw rather than returning null.
        if (field == null) throw new IllegalArgumentException("Unknown feature setting: " + key);
        return field.initial();
    }
    /**
     * Parses whatever value() returns, so a choice or text key throws NumberFormatException.
     */
    public double number(String key) { return Double.parseDouble(value(key)); }
    /**
     * parseBoolean is case-insensitive, but validated values are already "true" or "false".
     */
    public boolean flag(String key) { return Boolean.parseBoolean(value(key)); }
    /**
     * Checks whether id is one of the comma-separated entries of a setting, such as a filter list.
     */
    public boolean matches(String key, String id) {
        String raw = value(key);
        // A blank value matches every id. Otherwise the entries are trimmed and compared exactly
        // and case-sensitively, so "minecraft:zombie, minecraft:husk" matches "minecraft:husk" but
        // not "MINECRAFT:HUSK".
        return raw.isBlank() || Arrays.stream(raw.split(",")).map(String::trim).anyMatch(id::equals);
    }
    public FeatureTuning with(String key, String value) {
        // Setting a value equal to its default still stores it; compact() removes such entries.
        HashMap<String, String> next = new HashMap<>(values); next.put(key, value);
        // Goes through full validation, so an unknown key or bad value throws and the original
        // instance stays as it was.
        return new FeatureTuning(next, impact, bonuses, spawns, results, phases, attributes);
    }

    /**
     * Inclusive range test that also rejects NaN and infinities, since isFinite fails for them.
     */
    private static boolean finite(double value, double min, double max) {
        return Double.isFinite(value) && value >= min && value <= max;
    }
}
