/*
 * Holds an entity's combat setup: five skill on/off flags, shared trigger and timing values,
 * optional per-skill overrides keyed SPIN, DASH, SLAM or PARRY, and a summon list with its
 * beastmaster flag. Every constructor funnels into the validating canonical constructor, which
 * copies both collections into immutable ones and enforces numeric ranges. settings(kind) resolves
 * the effective values for one skill, preferring an override and otherwise deriving defaults from
 * the shared fields. The derived-spec methods (forKind, forSummons, withSummonsDefaults) and the
 * with-style copiers build new instances, so each instance is immutable and every result is
 * revalidated.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.Objects;
import java.util.Set;

/**
 * A combat package: which skills an entity may use, their timing and the summons it may call.
 */
public record SkillSpec(
        boolean spin, boolean dash, boolean parry, boolean slam, boolean pointAttack,
        Trigger trigger, int attacksBeforeSkill, double triggerRange, double cooldownSeconds,
        double preparationSeconds, double spinSeconds, double damageIntervalSeconds, boolean continuousSpin,
        boolean summonAnimation, java.util.List<Summon> summons,
        java.util.Map<String, Settings> individual, boolean beastmasterEnabled) {

    /**
     * All skills off, cooldown trigger, 3 attacks, trigger range 9, cooldown 30 s, no preparation,
     * 0.8 s spin, 0.25 s damage interval and no summons; built through the 15-argument
     * constructor, so overrides are empty and the beastmaster flag is false.
     */
    public static final SkillSpec DEFAULT = new SkillSpec(false, false, false, false, false, Trigger.COOLDOWN,
            3, 9.0, 30.0, 0.0, 0.8, 0.25, false, false, java.util.List.of());

    /**
     * Derives beastmasterEnabled from the summons: a list with one summon gives true, while null
     * or an empty list gives false.
     */
    public SkillSpec(boolean spin, boolean dash, boolean parry, boolean slam, boolean pointAttack,
                     Trigger trigger, int attacksBeforeSkill, double triggerRange, double cooldownSeconds,
                     double preparationSeconds, double spinSeconds, double damageIntervalSeconds,
                     boolean continuousSpin, boolean summonAnimation, java.util.List<Summon> summons,
                     java.util.Map<String, Settings> individual) {
        this(spin, dash, parry, slam, pointAttack, trigger, attacksBeforeSkill, triggerRange, cooldownSeconds,
                preparationSeconds, spinSeconds, damageIntervalSeconds, continuousSpin, summonAnimation,
                summons, individual, summons != null && !summons.isEmpty());
    }

    /**
     * Same derivation as above, with an empty override map.
     */
    public SkillSpec(boolean spin, boolean dash, boolean parry, boolean slam, boolean pointAttack,
                     Trigger trigger, int attacksBeforeSkill, double triggerRange, double cooldownSeconds,
                     double preparationSeconds, double spinSeconds, double damageIntervalSeconds,
                     boolean continuousSpin, boolean summonAnimation, java.util.List<Summon> summons) {
        this(spin, dash, parry, slam, pointAttack, trigger, attacksBeforeSkill, triggerRange, cooldownSeconds,
                preparationSeconds, spinSeconds, damageIntervalSeconds, continuousSpin, summonAnimation,
                summons, java.util.Map.of());
    }
    /**
     * Rejects override keys outside the four skill names and checks attacks 1–100, trigger range
     * 1–16, cooldown 0.05–86,400 s, preparation 0–60 s, spin and damage interval 0.05–30 s, and at
     * most 32 summons; any failure throws IllegalArgumentException.
     */
    public SkillSpec {
        Objects.requireNonNull(trigger);
        // A null map becomes empty; Map.copyOf also throws on null keys or values, so overrides
        // can never hold a null.
        individual = individual == null ? java.util.Map.of() : java.util.Map.copyOf(individual);
        if (individual.size() > 4 || !Set.of("SPIN", "DASH", "SLAM", "PARRY")
                .containsAll(individual.keySet())) {
            throw new IllegalArgumentException("Unknown skill settings");
        }
        summons = summons == null ? java.util.List.of() : java.util.List.copyOf(summons);
        if (attacksBeforeSkill < 1 || attacksBeforeSkill > 100 || !finite(triggerRange, 1, 16)
                || !finite(cooldownSeconds, .05, 86_400) || !finite(preparationSeconds, 0, 60)
                || !finite(spinSeconds, .05, 30) || !finite(damageIntervalSeconds, .05, 30) || summons.size() > 32)
            throw new IllegalArgumentException("Invalid skill distance, timing or count");
    }
    /**
     * An override for the kind is returned unchanged; otherwise a Settings is built from the
     * shared trigger, attack count, trigger range, cooldown, preparation and interval, plus
     * per-kind duration, damage and hit radius. Example with no SPIN override and continuousSpin
     * true: duration is spinSeconds, damage 0.6, hit radius 1.45. Any other unlisted kind, such as
     * "POINT", gets spinSeconds, damage 1.0 and radius 2.4. Speed is always 1.0 and parry
     * reduction −1.0.
     */
    public Settings settings(String kind) {
        Settings custom = individual.get(kind);
        if (custom != null) return custom;
        double duration = switch (kind) {
            case "DASH" -> 2.5; case "SLAM" -> 3.15; case "PARRY" -> 5.0; default -> spinSeconds;
        };
        double damage = switch (kind) {
            case "DASH" -> .475; case "SLAM" -> 4.0; case "SPIN" -> continuousSpin ? .6 : 1.2; default -> 1.0;
        };
        double range = switch (kind) {
            case "DASH" -> 1.55; case "SPIN" -> continuousSpin ? 1.45 : 2.8; default -> 2.4;
        };
        return new Settings(trigger, attacksBeforeSkill, triggerRange, cooldownSeconds, preparationSeconds,
                duration, damageIntervalSeconds, damage, 1.0, range, -1.0, continuousSpin);
    }
    /**
     * Builds a spec for one skill alone: only the flag matching the kind is set, pointAttack is
     * false, and the shared fields take the resolved settings, with duration placed in the
     * spinSeconds slot. Example: "SLAM" without an override gives slam true and spinSeconds 3.15.
     * Summons are dropped, beastmaster is off, and the overrides are kept.
     */
    public SkillSpec forKind(String kind) {
        Settings s = settings(kind);
        return new SkillSpec(kind.equals("SPIN"), kind.equals("DASH"), kind.equals("PARRY"), kind.equals("SLAM"),
                false, s.trigger(), s.attacks(), s.range(), s.cooldown(), s.preparation(), s.duration(),
                s.interval(), s.continuous(), summonAnimation, java.util.List.of(), individual, false);
    }
    /**
     * All skill flags off and summons kept, with beastmaster forced on even when the summon list
     * is empty.
     */
    public SkillSpec forSummons() { return new SkillSpec(false, false, false, false, false, trigger,
            attacksBeforeSkill, triggerRange, cooldownSeconds, preparationSeconds, spinSeconds,
            damageIntervalSeconds, continuousSpin, summonAnimation, summons, individual, true); }
    /**
     * Fills each missing override from settings(kind) before the shared trigger and timing fields
     * are reset to DEFAULT. That order matters because settings reads the current shared values,
     * so every skill keeps its effective timing after the reset. Summons are cleared and
     * beastmaster is turned off.
     */
    public SkillSpec withSummonsDefaults() { var values = new java.util.HashMap<>(individual);
        for (String kind : java.util.List.of("SPIN", "DASH", "SLAM", "PARRY")) values.putIfAbsent(kind, settings(kind));
        return new SkillSpec(spin, dash, parry, slam, pointAttack, DEFAULT.trigger(), DEFAULT.attacksBeforeSkill(),
                DEFAULT.triggerRange(), DEFAULT.cooldownSeconds(), DEFAULT.preparationSeconds(), spinSeconds,
                damageIntervalSeconds, continuousSpin, DEFAULT.summonAnimation(), java.util.List.of(), values, false); }
    /**
     * Adds or replaces one override. The constructor then revalidates the key, so an unknown kind
     * throws, and a null settings value is rejected by Map.copyOf.
     */
    public SkillSpec with(String kind, Settings settings) { var values = new java.util.HashMap<>(individual);
        values.put(kind, settings); return new SkillSpec(spin, dash, parry, slam, pointAttack, trigger,
                attacksBeforeSkill, triggerRange, cooldownSeconds, preparationSeconds, spinSeconds,
                damageIntervalSeconds, continuousSpin, summonAnimation, summons, values, beastmasterEnabled); }
    public SkillSpec withBeastmasterEnabled(boolean enabled) { return new SkillSpec(spin, dash, parry, slam,
            pointAttack, trigger, attacksBeforeSkill, triggerRange, cooldownSeconds, preparationSeconds,
            spinSeconds, damageIntervalSeconds, continuousSpin, summonAnimation, summons, individual, enabled); }
    /**
     * "SPIN", "DASH", "PARRY", "SLAM", "POINT" and "SUMMON" each toggle their own flag, with
     * SUMMON controlling beastmasterEnabled; any other string returns an unchanged copy.
     */
    public SkillSpec withEnabled(String kind, boolean enabled) { return new SkillSpec(kind.equals("SPIN") ? enabled : spin,
            kind.equals("DASH") ? enabled : dash, kind.equals("PARRY") ? enabled : parry,
            kind.equals("SLAM") ? enabled : slam, kind.equals("POINT") ? enabled : pointAttack,
            trigger, attacksBeforeSkill, triggerRange, cooldownSeconds, preparationSeconds, spinSeconds,
            damageIntervalSeconds, continuousSpin, summonAnimation, summons, individual, kind.equals("SUMMON") ? enabled : beastmasterEnabled); }
    /**
     * Bounds are inclusive, and NaN or infinite values always fail.
     */
    private static boolean finite(double value, double min, double max) { return Double.isFinite(value) && value >= min && value <= max; }

    public enum Trigger { COOLDOWN, ATTACK_COUNT }
    public enum SpinAnimation {
        AUTO, ONE_HANDED, TWO_HANDED;
        public String label() { return switch(this){case AUTO -> "Auto"; case ONE_HANDED -> "One-handed"; case TWO_HANDED -> "Two-handed";}; }
        public boolean twoHanded(boolean weaponIsTwoHanded) {
            // && binds tighter than ||, so TWO_HANDED is always two-handed and AUTO follows the
            // weapon.
            return this == TWO_HANDED || this == AUTO && weaponIsTwoHanded;
        }
    }
    /**
     * Resolved values for one skill: range is the distance that triggers it, hitRadius the area it
     * affects, and −1 is the parry reduction the built-in defaults use.
     */
    public record Settings(Trigger trigger, int attacks, double range, double cooldown, double preparation,
                           double duration, double interval, double damageMultiplier, double speedMultiplier,
                           double hitRadius, double parryReduction, boolean continuous,
                           SpinAnimation spinAnimation) {
        /**
         * Leaves the spin animation at AUTO.
         */
        public Settings(Trigger trigger, int attacks, double range, double cooldown, double preparation,
                        double duration, double interval, double damageMultiplier, double speedMultiplier,
                        double hitRadius, double parryReduction, boolean continuous) {
            this(trigger, attacks, range, cooldown, preparation, duration, interval, damageMultiplier,
                    speedMultiplier, hitRadius, parryReduction, continuous, SpinAnimation.AUTO);
        }
        /**
         * Leaves continuous off and the spin animation at AUTO.
         */
        public Settings(Trigger trigger, int attacks, double range, double cooldown, double preparation,
                        double duration, double interval, double damageMultiplier, double speedMultiplier,
                        double hitRadius, double parryReduction) {
            this(trigger, attacks, range, cooldown, preparation, duration, interval, damageMultiplier,
                    speedMultiplier, hitRadius, parryReduction, false);
        }
        /**
         * Shares the outer timing limits and adds damage 0–1,000, speed 0.05–10, hit radius 0.1–16
         * and parry reduction −1–100; a null animation becomes AUTO.
         */
        public Settings {
            Objects.requireNonNull(trigger);
            spinAnimation = spinAnimation == null ? SpinAnimation.AUTO : spinAnimation;
            if (attacks < 1 || attacks > 100 || !finite(range, 1, 16) || !finite(cooldown, .05, 86_400)
                    || !finite(preparation, 0, 60) || !finite(duration, .05, 30) || !finite(interval, .05, 30)
                    || !finite(damageMultiplier, 0, 1_000) || !finite(speedMultiplier, .05, 10)
                    || !finite(hitRadius, .1, 16) || !finite(parryReduction, -1, 100))
                throw new IllegalArgumentException("Invalid individual skill settings");
        }
    }
    /**
     * A summon entry with a count of 1–64 and interval and lifetime of 0.05–86,400 s; the lifetime
     * is checked even when infinite is set.
     */
    public record Summon(String templateId, int count, double intervalSeconds, double lifetimeSeconds,
                         boolean infinite) {
        public Summon {
            // Only its check matters here, as the returned value is discarded.
            EntitySpec.resource(templateId);
            if (count < 1 || count > 64 || !finite(intervalSeconds, .05, 86_400)
                    || !finite(lifetimeSeconds, .05, 86_400))
                throw new IllegalArgumentException("Invalid summon timing or count");
        }
    }
}
