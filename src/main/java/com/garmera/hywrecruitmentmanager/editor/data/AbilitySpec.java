/*
 * Immutable records describing a recruit's optional projectile and potion abilities, checked when
 * built so that a constructed instance holds values inside its stated ranges. AbilitySpec copies
 * both rule lists and rejects more than 64 of either, or repeated keys within one list. Each
 * rule's canonical constructor first replaces null parts with defaults, then checks its key with
 * validKey and its numbers with bounded, throwing IllegalArgumentException on bad input. The
 * shorter constructors chain down to the canonical ones and fill in defaults. A PotionRule keeps a
 * set of roles plus a primary role that the constructor forces to be one of them, and forRole
 * narrows a rule to one role.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Optional projectile and potion-effect abilities.
 */
public record AbilitySpec(boolean projectilesEnabled, List<ProjectileRule> projectiles,
        boolean potionsEnabled, List<PotionRule> potions) {
    /** Who a potion rule is used on and whether it heals or buffs. */
    public enum Role {
        ENEMY,
        ALLY_HEAL,
        ALLY_BUFF,
        SELF_HEAL,
        SELF_BUFF;

        public boolean enemy() {
            return this == ENEMY;
        }

        public boolean self() {
            return this == SELF_HEAL || this == SELF_BUFF;
        }

        /**
         * ENEMY is neither self nor heal, and ALLY_BUFF is none of enemy, self or heal, so callers
         * can tell it apart only by ruling out the other three.
         */
        public boolean heal() {
            return this == ALLY_HEAL || this == SELF_HEAL;
        }
    }

    /**
     * One projectile ability.
     *
     * @param count                projectiles in one launch (1–64)
     * @param inaccuracy           spread, 0–20
     * @param damage               damage value, or -1 for the default
     * @param pierceCount          0–127
     */
    public record ProjectileRule(String key, String entityId, boolean enabled, double cooldownSeconds,
            int count, int intervalTicks, double range, double speed, double inaccuracy,
            double damage, String entityData, ImpactSpec impact, boolean simultaneous, int pierceCount,
            LaunchEffectsSpec launchEffects) {
        /**
         * Null entityData, impact and launchEffects are replaced before validation, so the
         * entityData length check below never sees null.
         */
        public ProjectileRule {
            key = validKey(key);
            entityId = EntitySpec.resource(entityId);
            entityData = entityData == null ? "" : entityData;
            impact = impact == null ? ImpactSpec.DEFAULT : impact;
            launchEffects = launchEffects == null ? LaunchEffectsSpec.DEFAULT : launchEffects;
            if (pierceCount < 0 || pierceCount > 127)
                throw new IllegalArgumentException("Pierce count must be 0–127");
            // Because && binds tighter than ||, the damage test reads as "outside -1 to 1,000,000,
            // or negative and not exactly -1"; for example -0.5 passes bounded but fails the
            // second part, so only -1 or a value of 0 or more is accepted.
            if (!bounded(cooldownSeconds, 0.05, 86_400) || count < 1 || count > 64
                    || intervalTicks < 1 || intervalTicks > 1_200 || !bounded(range, 1, 128)
                    || !bounded(speed, 0.1, 10) || !bounded(inaccuracy, 0, 20)
                    || !bounded(damage, -1, 1_000_000) || damage < 0 && damage != -1
                    || entityData.length() > 16_384)
                throw new IllegalArgumentException("Invalid projectile timing, range, speed, damage or entity data");
        }

        /** Uses default launch effects. */
        public ProjectileRule(String key, String entityId, boolean enabled,
                double cooldownSeconds, int count, int intervalTicks, double range,
                double speed, double inaccuracy, double damage, String entityData,
                ImpactSpec impact, boolean simultaneous, int pierceCount) {
            this(key, entityId, enabled, cooldownSeconds, count, intervalTicks, range,
                    speed, inaccuracy, damage, entityData, impact, simultaneous, pierceCount,
                    LaunchEffectsSpec.DEFAULT);
        }

        /** Uses a pierce count of 0. */
        public ProjectileRule(String key, String entityId, boolean enabled,
                double cooldownSeconds, int count, int intervalTicks, double range,
                double speed, double inaccuracy, double damage, String entityData,
                ImpactSpec impact, boolean simultaneous) {
            this(key, entityId, enabled, cooldownSeconds, count, intervalTicks, range,
                    speed, inaccuracy, damage, entityData, impact, simultaneous, 0);
        }

        /** Uses the default impact. */
        public ProjectileRule(String key, String entityId, boolean enabled,
                double cooldownSeconds, int count, int intervalTicks, double range,
                double speed, double inaccuracy, double damage, String entityData) {
            // The shorter constructors chain in steps: this one adds the default impact, the next
            // sets simultaneous to false, the next sets a pierce count of 0, and the last adds the
            // default launch effects before reaching the canonical constructor.
            this(key, entityId, enabled, cooldownSeconds, count, intervalTicks, range,
                    speed, inaccuracy, damage, entityData, ImpactSpec.DEFAULT);
        }

        /** Launches projectiles one after another rather than simultaneously. */
        public ProjectileRule(String key, String entityId, boolean enabled,
                double cooldownSeconds, int count, int intervalTicks, double range,
                double speed, double inaccuracy, double damage, String entityData,
                ImpactSpec impact) {
            this(key, entityId, enabled, cooldownSeconds, count, intervalTicks, range,
                    speed, inaccuracy, damage, entityData, impact, false);
        }

        public static ProjectileRule defaults(String entityId) {
            // The random UUID string has 36 characters made of hex digits and hyphens, so it
            // passes validKey. The defaults are a 3 s cooldown, one projectile, a 5-tick interval,
            // range 16, speed 1.5, no spread and damage -1.
            return new ProjectileRule(UUID.randomUUID().toString(), entityId, true, 3, 1,
                    5, 16, 1.5, 0, -1, "");
        }
    }

    /**
     * One potion-effect rule.
     *
     * @param level            1–255
     * @param healthPercent    health threshold, 1–100
     * @param roles            selected usage roles; must not be empty
     * @param count            1–64, defaults to 1 when absent
     * @param inaccuracy       spread, 0–20
     */
    public record PotionRule(String key, boolean enabled, String effectId, Role role, int level,
            double durationSeconds, boolean infinite, double cooldownSeconds, double range,
            double healthPercent, Set<Role> roles, Integer count, double inaccuracy,
            LaunchEffectsSpec launchEffects) {
        public PotionRule {
            key = validKey(key);
            effectId = EntitySpec.resource(effectId);
            launchEffects = launchEffects == null ? LaunchEffectsSpec.DEFAULT : launchEffects;
            // With no roles given, the single role becomes the set, and requireNonNull throws if
            // role is also null. A given set is copied with Set.copyOf, which rejects null
            // elements and drops duplicates.
            roles = roles == null ? Set.of(Objects.requireNonNull(role)) : Set.copyOf(roles);
            if (roles.isEmpty()) throw new IllegalArgumentException("Choose at least one potion usage role");
            // A missing or unselected role falls back to the first selected role in declaration order.
            if (role == null || !roles.contains(role)) role = Arrays.stream(Role.values()).filter(roles::contains).findFirst().orElseThrow();
            if (level < 1 || level > 255 || !bounded(durationSeconds, 0.05, 86_400)
                    || !bounded(cooldownSeconds, 0.05, 86_400)
                    || !bounded(range, 1, 128) || !bounded(healthPercent, 1, 100)) {
                throw new IllegalArgumentException("Invalid potion level, duration, cooldown, range or health threshold");
            }
            // An absent count defaults to a single launch.
            if (count == null) count = 1;
            // The count is checked only after the null default above, so an absent count always
            // passes as 1.
            if (count < 1 || count > 64 || !bounded(inaccuracy, 0, 20)) {
                throw new IllegalArgumentException("Potion burst count must be 1–64 and spread 0–20");
            }
        }

        /** Derives the roles from the single given role. */
        public PotionRule(String key, boolean enabled, String effectId, Role role, int level,
                double durationSeconds, boolean infinite, double cooldownSeconds, double range,
                double healthPercent) {
            // Passing null roles lets the canonical constructor build the set from the single
            // role.
            this(key, enabled, effectId, role, level, durationSeconds, infinite, cooldownSeconds,
                    range, healthPercent, null);
        }

        /** Uses a count of 1 and no spread. */
        public PotionRule(String key, boolean enabled, String effectId, Role role, int level,
                double durationSeconds, boolean infinite, double cooldownSeconds, double range,
                double healthPercent, Set<Role> roles) {
            this(key, enabled, effectId, role, level, durationSeconds, infinite, cooldownSeconds,
                    range, healthPercent, roles, 1, 0, LaunchEffectsSpec.DEFAULT);
        }

        public static PotionRule defaults(String effectId) {
            // The default rule targets enemies at level 1 for 10 s, not infinite, with a 5 s
            // cooldown, range 12 and a 75 percent health threshold.
            return new PotionRule(UUID.randomUUID().toString(), true, effectId, Role.ENEMY,
                    1, 10, false, 5, 12, 75);
        }

        /** Returns a copy of this rule restricted to one of its selected roles. */
        public PotionRule forRole(Role value) {
            if (!roles.contains(value)) throw new IllegalArgumentException("Unselected potion role");
            // Every field except role and roles is carried over unchanged, and roles shrinks to
            // just the chosen value.
            return new PotionRule(key, enabled, effectId, value, level, durationSeconds, infinite,
                    cooldownSeconds, range, healthPercent, Set.of(value), count, inaccuracy, launchEffects);
        }
    }

    /**
     * Both abilities are disabled and both lists are empty.
     */
    public static final AbilitySpec DEFAULT = new AbilitySpec(false, List.of(), false, List.of());

    public AbilitySpec {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // affect this spec, and it throws on null elements.
        projectiles = projectiles == null ? List.of() : List.copyOf(projectiles);
        potions = potions == null ? List.of() : List.copyOf(potions);
        // Keys only need to be unique within each list. For example, projectile keys a, b, a give
        // 2 distinct keys against a size of 3, so the constructor throws.
        if (projectiles.size() > 64 || potions.size() > 64
                || projectiles.stream().map(ProjectileRule::key).distinct().count() != projectiles.size()
                || potions.stream().map(PotionRule::key).distinct().count() != potions.size()) {
            throw new IllegalArgumentException("Select at most 64 projectile abilities and 64 potion rules with different keys");
        }
    }

    public static int secondsToTicks(double seconds) {
        // Converts at 20 ticks per second and rounds up, with a floor of 1 tick and a ceiling of
        // Integer.MAX_VALUE. For example, 0.05 s gives 1 tick, 0.12 s gives 2.4 which rounds up to
        // 3, and 0 or a negative value gives 1.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, Math.ceil(seconds * 20)));
    }

    private static String validKey(String key) {
        // matches must cover the whole string, so a key is 1 to 64 characters drawn only from
        // letters, digits, underscore, dot and hyphen.
        if (key == null || key.isBlank() || key.length() > 64 || !key.matches("[a-zA-Z0-9_.-]+")) {
            throw new IllegalArgumentException("Invalid ability key");
        }
        return key;
    }

    private static boolean bounded(double value, double min, double max) {
        // Both bounds are inclusive, and NaN or infinite values always fail.
        return Double.isFinite(value) && value >= min && value <= max;
    }
}
