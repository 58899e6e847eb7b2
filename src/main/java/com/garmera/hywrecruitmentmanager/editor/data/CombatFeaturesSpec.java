/*
 * Holds a unit's combat feature rules as immutable records, with at most one Rule per Type. A type
 * with no stored rule yields a disabled default from rule, so absent and disabled features read
 * the same. Updates through with and select build new specs instead of changing this one, and each
 * new spec re-runs the duplicate check. Each Rule checks its numbers, aura rules and death spawns
 * when it is built. The nested enums list the features with their category, label and description,
 * plus flags that change default values and power limits.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Configurable self, ally, enemy and death combat abilities.
 */
public record CombatFeaturesSpec(List<Rule> rules) {
    /**
     * Empty spec: rule returns the disabled default for every type, and enabled() is false.
     */
    public static final CombatFeaturesSpec DEFAULT = new CombatFeaturesSpec(List.of());

    public CombatFeaturesSpec(List<Rule> rules) {
        // Null becomes an empty list; otherwise the list is copied immutably, so later changes to
        // the caller's list do not reach this spec.
        rules = rules == null ? List.of() : List.copyOf(rules);
        // A type may appear at most once. A list longer than the number of types must hold a
        // duplicate, and the distinct count catches duplicates in shorter lists. Example: [FURY,
        // FURY] has size 2 but only 1 distinct type, so it is rejected.
        if (rules.size() > Type.values().length
                || rules.stream().map(Rule::type).distinct().count() != rules.size()) {
            throw new IllegalArgumentException("Select each combat feature at most once");
        }
        this.rules = rules;
    }

    /**
     * Returns the stored rule for the type, or else builds a disabled default; that default is not
     * added to this spec.
     */
    public Rule rule(Type type) {
        return rules.stream().filter(rule -> rule.type() == type).findFirst().orElseGet(() -> Rule.defaults(type));
    }

    /**
     * False for any type without a stored rule, because Rule.defaults builds rules with enabled
     * set to false.
     */
    public boolean enabled(Type type) {
        return rule(type).enabled();
    }

    /**
     * True when at least one stored rule is enabled; an empty spec or one holding only disabled
     * rules gives false.
     */
    public boolean enabled() {
        return rules.stream().anyMatch(Rule::enabled);
    }

    /**
     * Replaces any stored rule of the same type, or adds the rule if none is stored. The list is
     * then kept in Type declaration order, whatever order the updates came in. Example: a spec
     * holding [COMBO] given a FURY rule becomes [FURY, COMBO], since FURY is declared first.
     */
    public CombatFeaturesSpec with(Rule rule) {
        ArrayList<Rule> next = new ArrayList<>(rules);
        next.removeIf(existing -> existing.type() == rule.type());
        next.add(rule);
        next.sort(Comparator.comparing(Rule::type));
        return new CombatFeaturesSpec(next);
    }

    /**
     * Turns on each type in pool that is also in selected and turns off the rest of pool, keeping
     * each rule's other settings. Types outside pool are left as they are. Pool types with no
     * stored rule get their default stored explicitly. Example: pool {FURY, CHARGE} with selected
     * {CHARGE} stores FURY disabled and CHARGE enabled.
     */
    public CombatFeaturesSpec select(Set<Type> pool, Set<Type> selected) {
        CombatFeaturesSpec result = this;
        // rule(type) reads from this original spec, not the growing result; each pool type is
        // visited once, so both give the same rule here.
        for (Type type : pool) result = result.with(rule(type).withEnabled(selected.contains(type)));
        return result;
    }

    /**
     * Groups the feature types; label holds each group's human-readable name.
     */
    public enum Category {
        ATTACK("Attack"),
        DEFENSE("Defense and Survival"),
        MOVEMENT("Movement and Area Control"),
        SUPPORT("Aura and Ally Support"),
        SUMMONING("Summoning and Death"),
        RESOURCES("Resources and Empowerment");

        public final String label;
        Category(String label) { this.label = label; }
    }

    /**
     * Feature catalogue; declaration order is also the order in which with sorts stored rules, so
     * reordering constants changes stored list order.
     */
    public enum Type {
        FURY(Category.RESOURCES, "Fury", "Gain speed and strength below the configured health threshold."),
        CHARGE(Category.MOVEMENT, "Charge", "Rush toward a visible enemy, striking when close. Hold orders prevent movement."),
        COMBO(Category.ATTACK, "Attack combo", "Release the configured result after the required successful enemy hits."),
        DELAYED_STRIKE(Category.ATTACK, "Delayed strike", "Mark the enemy's current position, then strike that area after the preparation interval."),
        WAR_CRY(Category.SUPPORT, "War cry", "Once below the health threshold, reduce nearby allies' remaining managed ability cooldowns by the configured percentage."),
        MARKS(Category.ATTACK, "Stacking marks", "Direct enemy hits build marks on that target; release the configured result at the required count."),
        CHAIN(Category.ATTACK, "Chain attack", "A successful hit spreads damage to the configured number of nearby enemies."),
        COUNTER(Category.ATTACK, "Shield counter", "After blocking an enemy attack, release one or several configured counter outcomes when the enemy is in range."),
        ADAPTIVE_DEFENSE(Category.DEFENSE, "Adaptive defense", "Repeated hits of the same damage type grant temporary resistance to that type."),
        RESCUE_ALLY(Category.SUPPORT, "Rescue ally", "Heal a nearby ally below the health threshold and push enemies away from them."),
        TERRITORY(Category.MOVEMENT, "Defended territory", "Remember the first combat position; gain strength inside the radius and stop pursuing enemies outside it."),
        ENERGY(Category.RESOURCES, "Combat energy", "Successful hits build energy; spend the required count on the configured result."),
        BOUNCE(Category.ATTACK, "Bouncing projectiles", "Supported Projectile impacts bounce off blocks, up to the configured count."),
        RETURN(Category.ATTACK, "Returning projectiles", "Supported projectiles turn back after the interval and can hit enemies on their return."),
        TRAPS(Category.MOVEMENT, "Traps", "During combat leave temporary, visible traps that trigger on nearby enemies."),
        GRAB(Category.MOVEMENT, "Grab", "Pull an enemy toward the caster and briefly slow them."),
        BREAKTHROUGH_CHARGE(Category.MOVEMENT, "Breakthrough charge", "Rush into an enemy group and strike and push nearby enemies; this does not destroy terrain."),
        EXECUTE(Category.ATTACK, "Execute", "A direct hit against an enemy below the health threshold gains the configured damage multiplier."),
        SOULS(Category.RESOURCES, "Soul collection", "Nearby enemy deaths build souls; spend the required count on the configured result."),
        PACK(Category.RESOURCES, "Pack advantage", "Gain bounded strength while the required number of allies are within range."),
        LAST_STAND(Category.DEFENSE, "Last stand", "Survive lethal damage at the configured retained health, with independent cooldown, activation limit and bonus effects."),
        CHANNEL(Category.ATTACK, "Channeled attack", "Fire the selected projectile during the channel duration. Configure movement, shots per pulse and cancellation when the target or sight changes."),
        ALLY_BARRIER(Category.SUPPORT, "Ally barrier", "Grant temporary absorption to a nearby ally below the health threshold."),
        TAUNT(Category.SUPPORT, "Taunt", "Force suitable nearby enemy mobs to target the caster for the configured duration without changing diplomatic relations."),
        ARMOR_BREAK(Category.ATTACK, "Armor break", "Direct hits temporarily reduce the enemy's armor by the configured amount."),
        KILL_STREAK(Category.RESOURCES, "Kill streak", "Enemy kills build bounded, temporary attack-speed bonuses."),
        PROJECTILE_BLOCK(Category.DEFENSE, "Projectile interception", "Destroy nearby enemy-owned projectiles, at the configured chance percentage."),
        REFLECT(Category.DEFENSE, "Projectile reflection", "Reflect nearby enemy-owned projectiles and assign their ownership to the defender."),
        DAMAGE_BOND(Category.SUPPORT, "Damage bond", "Take a percentage of a nearby ally's damage while above the health threshold. Shared damage never shares again."),
        PHASES(Category.RESOURCES, "Combat phase", "Gain bonuses at health thresholds. Configure multiple one-time phases with independent effect levels and durations."),
        DEATH_SPLIT(Category.SUMMONING, "Death splitting", "On death spawn the selected mob types and counts near the body. Children keep the parent army and alignment. Recursive splitting is off by default and remains bounded when enabled. No command is required."),
        DEATH_ABILITY(Category.SUMMONING, "Death ability", "On death release the configured result around the death position, respecting cease fire and friendly protection."),
        SUMMONS(Category.SUMMONING, "Reinforcements", "During combat summon the selected registered mob, inheriting this unit's army and supply policy."),
        BUFF_AURA(Category.SUPPORT, "Empowering aura", "Refresh configured effects on selected friendly recipients. Each effect has its own duration and refresh interval."),
        DEBUFF_AURA(Category.SUPPORT, "Weakening aura", "Refresh configured effects on selected enemies or neutrals, subject to combat and friendly protection."),
        LIFESTEAL(Category.RESOURCES, "Life steal", "Heal by the configured percentage of actual enemy damage dealt."),
        BLEED(Category.ATTACK, "Bleeding", "Successful direct hits leave temporary periodic enemy damage."),
        MOVEMENT_PENALTY(Category.ATTACK, "Movement punishment",
                "Successful hits mark the enemy; subsequent movement triggers periodic damage for the duration."),
        LEAP(Category.MOVEMENT, "Approach leap",
                "Leap toward a visible enemy when a loaded, collision-free landing is available."),
        ALLY_SWAP(Category.SUPPORT, "Ally rescue swap",
                "Swap positions with a nearby wounded ally only when both destinations safely fit."),
        DECOY(Category.SUMMONING, "Decoy",
                "Create a temporary nonattacking copy from the selected mob type and draw suitable enemies toward it."),
        ABSORB_DAMAGE(Category.DEFENSE, "Stored damage",
                "Store the configured percentage of incoming enemy damage up to the power limit; release it on the next qualifying hit. Storage expiry is configurable."),
        DIRECTIONAL_GUARD(Category.DEFENSE, "Directional guard",
                "Reduce enemy damage coming from in front by the configured percentage."),
        SLOW_TRAIL(Category.MOVEMENT, "Slowing trail",
                "Leave short-lived visible zones that slow enemy units behind the caster."),
        PROJECTILE_RAIN(Category.ATTACK, "Projectile rain",
                "Launch the selected projectile downward from loaded, unobstructed positions above the enemy."),
        ORBIT(Category.ATTACK, "Orbiting projectiles",
                "Prepare real orbiting projectiles with configurable radius and speed, then release them at the current enemy."),
        CROSSFIRE(Category.ATTACK, "Crossfire",
                "Fire the selected projectile from several clear offsets around the caster."),
        DELAYED_ECHO(Category.ATTACK, "Delayed echo",
                "A successful hit schedules a second area strike at that original position."),
        CLEANSE(Category.SUPPORT, "Effect cleanse",
                "Remove selected harmful effects from self and wounded allies in range."),
        SILENCE(Category.MOVEMENT, "Silencing field",
                "Temporarily suppress HYW Recruitment Manager abilities within the area. Arbitrary other-mod native spells cannot be universally suppressed."),
        CHARGED_NEXT_ATTACK(Category.RESOURCES, "Rested strike",
                "After the resting interval, empower the configured number of qualifying hits using additive damage or a damage multiplier.");

        public final Category category;
        public final String label;
        public final String description;
        Type(Category category, String label, String description) {
            this.category = category;
            this.label = label;
            this.description = description;
        }

        /**
         * Only the two aura types; Rule.defaults gives these a starting AuraRule.
         */
        public boolean aura() {
            return this == BUFF_AURA || this == DEBUFF_AURA;
        }
        /**
         * True for the four types that fire a selected projectile; Rule.defaults gives these same
         * four power 3 and range 24 through explicit cases.
         */
        public boolean projectile() {
            return this == CHANNEL || this == PROJECTILE_RAIN || this == ORBIT || this == CROSSFIRE;
        }

        /**
         * Marks types whose power is a percentage: Rule caps their power at 100 instead of
         * 1,000,000, and Rule.defaults gives those without an explicit case a power of 25.
         */
        public boolean percentPower() {
            return this == ADAPTIVE_DEFENSE || this == WAR_CRY || this == LIFESTEAL || this == DIRECTIONAL_GUARD
                    || this == DAMAGE_BOND || this == PROJECTILE_BLOCK || this == REFLECT;
        }
    }

    /**
     * Outcome kinds a rule can release; Rule requires one, and Rule.defaults picks STRIKE.
     */
    public enum Result {
        STRIKE, HEAL, PROJECTILES, SUMMON, PUSH, EFFECT
    }

    /**
     * Recipient groups for an AuraRule, which must name at least one.
     */
    public enum Side { SELF, ALLIES, ENEMIES, NEUTRALS }

    /**
     * One effect that an aura refreshes, identified by a key that must be unique within its Rule.
     */
    public record AuraRule(String key, String effectId, int level, double durationSeconds, double refreshSeconds,
                           Set<Side> sides, boolean removeOnExit, boolean infinite) {
        public AuraRule {
            // The key must be 1 to 64 characters of letters, digits, underscore, dot or hyphen; a
            // UUID string from defaults, 36 hex digits and hyphens, passes.
            if (key == null || key.isBlank() || key.length() > 64 || !key.matches("[a-zA-Z0-9_.-]+")) {
                throw new IllegalArgumentException("Invalid aura rule key");
            }
            effectId = EntitySpec.resource(effectId);
            // Null recipients become an empty set, which the following check then rejects.
            sides = sides == null ? Set.of() : Set.copyOf(sides);
            // Level 1 to 255; duration and refresh must be finite and between 0.05 seconds and one
            // day (86,400 seconds).
            if (level < 1 || level > 255 || !bounded(durationSeconds, 0.05, 86_400) || !bounded(refreshSeconds, 0.05, 86_400)
                    || sides.isEmpty()) {
                throw new IllegalArgumentException("Invalid aura level, duration, refresh or recipients");
            }
        }
        /**
         * Shorter form without the infinite flag, which is set to false.
         */
        public AuraRule(String key, String effectId, int level, double durationSeconds, double refreshSeconds,
                        Set<Side> sides, boolean removeOnExit) {
            this(key, effectId, level, durationSeconds, refreshSeconds, sides, removeOnExit, false);
        }

        /**
         * A random key keeps a new aura rule from matching an existing key in the same Rule. enemy
         * picks slowness on ENEMIES, otherwise speed on ALLIES, both at level 1 with a 5-second
         * duration and a 1-second refresh.
         */
        public static AuraRule defaults(boolean enemy) {
            return new AuraRule(UUID.randomUUID().toString(),
                    enemy ? "minecraft:slowness" : "minecraft:speed", 1, 5, 1,
                    Set.of(enemy ? Side.ENEMIES : Side.ALLIES), false);
        }
    }

    /**
     * Mob type and count spawned on death; each entry spawns 1 to 32, and Rule further caps the
     * number of entries and the total.
     */
    public record DeathSpawn(String mobId, int count) {
        public DeathSpawn {
            mobId = EntitySpec.resource(mobId);
            if (count < 1 || count > 32) throw new IllegalArgumentException("Death spawn count must be between 1 and 32");
        }
    }

    /**
     * One feature's settings. The shorter constructors chain down to the full one, which fills in
     * defaults for null ids, lists and tuning and rejects out-of-range numbers.
     */
    public record Rule(Type type, boolean enabled, double range, double power, double cooldownSeconds,
                       double durationSeconds, double healthPercent, int count, double intervalSeconds,
                       String projectileId, String mobId, String effectId, int level, Result result,
                       boolean showRadius, List<AuraRule> auraRules, List<DeathSpawn> deathSpawns,
                       FeatureTuning tuning) {
        /**
         * Omits tuning, which becomes FeatureTuning.DEFAULT.
         */
        public Rule(Type type, boolean enabled, double range, double power, double cooldownSeconds,
                    double durationSeconds, double healthPercent, int count, double intervalSeconds,
                    String projectileId, String mobId, String effectId, int level, Result result,
                    boolean showRadius, List<AuraRule> auraRules, List<DeathSpawn> deathSpawns) {
            this(type, enabled, range, power, cooldownSeconds, durationSeconds, healthPercent, count,
                    intervalSeconds, projectileId, mobId, effectId, level, result, showRadius, auraRules,
                    deathSpawns, FeatureTuning.DEFAULT);
        }
        /**
         * Omits death spawns and tuning; passes an empty spawn list to the 17-argument form.
         */
        public Rule(Type type, boolean enabled, double range, double power, double cooldownSeconds,
                    double durationSeconds, double healthPercent, int count, double intervalSeconds,
                    String projectileId, String mobId, String effectId, int level, Result result,
                    boolean showRadius, List<AuraRule> auraRules) {
            this(type, enabled, range, power, cooldownSeconds, durationSeconds, healthPercent, count,
                    intervalSeconds, projectileId, mobId, effectId, level, result, showRadius, auraRules, List.of());
        }

        public Rule(Type type, boolean enabled, double range, double power, double cooldownSeconds,
                    double durationSeconds, double healthPercent, int count, double intervalSeconds,
                    String projectileId, String mobId, String effectId, int level, Result result,
                    boolean showRadius, List<AuraRule> auraRules, List<DeathSpawn> deathSpawns,
                    FeatureTuning tuning) {
            // type and result are required; null for either throws NullPointerException before any
            // other check.
            Objects.requireNonNull(type, "Feature type is required");
            Objects.requireNonNull(result, "Feature result is required");
            // Null tuning becomes DEFAULT, so areaRadius can call tuning.number without a null
            // check.
            tuning = tuning == null ? FeatureTuning.DEFAULT : tuning;
            // Null ids fall back to arrow, wolf and slowness before EntitySpec.resource, the same
            // values Rule.defaults passes.
            projectileId = EntitySpec.resource(projectileId == null ? "minecraft:arrow" : projectileId);
            mobId = EntitySpec.resource(mobId == null ? "minecraft:wolf" : mobId);
            effectId = EntitySpec.resource(effectId == null ? "minecraft:slowness" : effectId);
            // Both lists are copied immutably, so withEnabled and withTuning can pass them on to
            // the next rule unchanged.
            auraRules = auraRules == null ? List.of() : List.copyOf(auraRules);
            deathSpawns = deathSpawns == null ? List.of() : List.copyOf(deathSpawns);
            // At most 16 spawn entries and 64 mobs in total. Each entry already allows up to 32,
            // so three entries of 32 (96 mobs) are rejected, while 16 entries of 4 (64 mobs) pass.
            if (deathSpawns.size() > 16 || deathSpawns.stream().mapToInt(DeathSpawn::count).sum() > 64) {
                throw new IllegalArgumentException("Select at most 16 death spawn entries and 64 mobs in total");
            }
            // Range 0.25 to 64; power 0 to 100 for percent types, else up to 1,000,000; timings
            // 0.05 seconds to one day; health 0 to 100; count 1 to 64; level 1 to 255; at most 16
            // aura rules with distinct keys.
            if (!bounded(range, 0.25, 64) || !bounded(power, 0,
                    type.percentPower() ? 100 : 1_000_000) || !bounded(cooldownSeconds, 0.05, 86_400)
                    || !bounded(durationSeconds, 0.05, 86_400) || !bounded(healthPercent, 0, 100)
                    || count < 1 || count > 64 || !bounded(intervalSeconds, 0.05, 86_400)
                    || level < 1 || level > 255 || auraRules.size() > 16
                    || auraRules.stream().map(AuraRule::key).distinct().count() != auraRules.size()) {
                throw new IllegalArgumentException("Invalid combat feature range, power, timing, count, level or aura rules");
            }
            this.type = type;
            this.enabled = enabled;
            this.range = range;
            this.power = power;
            this.cooldownSeconds = cooldownSeconds;
            this.durationSeconds = durationSeconds;
            this.healthPercent = healthPercent;
            this.count = count;
            this.intervalSeconds = intervalSeconds;
            this.projectileId = projectileId;
            this.mobId = mobId;
            this.effectId = effectId;
            this.level = level;
            this.result = result;
            this.showRadius = showRadius;
            this.auraRules = auraRules;
            this.deathSpawns = deathSpawns;
            this.tuning = tuning;
        }

        /**
         * Builds a disabled rule with type-specific power and range and shared values for the
         * rest: cooldown 10, duration 5, health threshold 30, count 3, interval 1, level 1, result
         * STRIKE.
         */
        public static Rule defaults(Type type) {
            double power = switch (type) {
                case EXECUTE -> 2;
                case CHARGE, BREAKTHROUGH_CHARGE -> 6;
                case BLEED, MOVEMENT_PENALTY -> 1;
                case ARMOR_BREAK -> 2;
                case PROJECTILE_BLOCK, REFLECT -> 75;
                case LIFESTEAL -> 10;
                case KILL_STREAK -> 5;
                case PROJECTILE_RAIN, ORBIT, CROSSFIRE, CHANNEL -> 3;
                // The remaining percent types (ADAPTIVE_DEFENSE, WAR_CRY, DIRECTIONAL_GUARD,
                // DAMAGE_BOND) get 25; every other type gets 4.
                default -> type.percentPower() ? 25 : 4;
            };
            double range = switch (type) {
                case CHARGE, BREAKTHROUGH_CHARGE, LEAP -> 12;
                case PROJECTILE_RAIN, ORBIT, CROSSFIRE, CHANNEL -> 24;
                case GRAB -> 3;
                case TRAPS, SLOW_TRAIL -> 2;
                default -> 4;
            };
            // Goes through full validation; the 16-argument form leaves death spawns empty and
            // tuning at default. Aura types get one starting aura rule, and only DEBUFF_AURA gets
            // the enemy one.
            return new Rule(type, false, range, power, 10, 5, 30, 3, 1,
                    "minecraft:arrow", "minecraft:wolf", "minecraft:slowness", 1, Result.STRIKE, false,
                    type.aura() ? List.of(AuraRule.defaults(type == Type.DEBUFF_AURA)) : List.of());
        }

        /**
         * Copies every field except enabled; the constructor checks again, and the copied values
         * come from a rule that already passed those checks.
         */
        public Rule withEnabled(boolean value) {
            return new Rule(type, value, range, power, cooldownSeconds, durationSeconds, healthPercent,
                    count, intervalSeconds, projectileId, mobId, effectId, level, result, showRadius,
                    auraRules, deathSpawns, tuning);
        }

        /**
         * Copies every field except tuning; a null value becomes FeatureTuning.DEFAULT.
         */
        public Rule withTuning(FeatureTuning value) {
            return new Rule(type, enabled, range, power, cooldownSeconds, durationSeconds, healthPercent,
                    count, intervalSeconds, projectileId, mobId, effectId, level, result, showRadius,
                    auraRules, deathSpawns, value);
        }

        /**
         * Uses the tuning's area number when it is positive, otherwise range. Example: area 6 with
         * range 4 gives 6, while area 0 gives 4.
         */
        public double areaRadius() {
            return tuning.number("area") > 0 ? tuning.number("area") : range;
        }
    }

    /**
     * Inclusive at both ends; Double.isFinite rejects NaN and infinities before the comparisons
     * run.
     */
    private static boolean bounded(double value, double low, double high) {
        return Double.isFinite(value) && value >= low && value <= high;
    }
    /**
     * Converts seconds to ticks at 20 per second, rounding up, with a floor of 1 and a cap at
     * Integer.MAX_VALUE. Example: 0.5 gives 10, 1.01 gives ceil(20.2) = 21, and 0 or a negative
     * value gives 1.
     */
    public static int ticks(double seconds) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, Math.ceil(seconds * 20)));
    }
}
