/*
 * Immutable spellcasting settings for a unit: a MageSpec holds Spells, and each Spell holds usage
 * Rules that pair a Role and When setting with priority, health, range and trigger-distance
 * limits. MageSpec and Spell copy their lists, and all three compact constructors reject
 * out-of-range values with IllegalArgumentException, so any built instance is within limits.
 * Shorter constructors and defaults() factories fill the remaining fields.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.List;
import java.util.Objects;

public record MageSpec(boolean enabled, boolean allowNormalAttacks, List<Spell> spells,
                       boolean summonsFollowCaster) {
    public MageSpec(boolean enabled, boolean allowNormalAttacks, List<Spell> spells) {
        this(enabled, allowNormalAttacks, spells, true);
    }
    /**
     * Built through the three-argument constructor, so even this disabled default has
     * summonsFollowCaster set to true.
     */
    public static final MageSpec DEFAULT = new MageSpec(false, false, List.of());
    public MageSpec {
        spells = spells == null ? List.of() : List.copyOf(spells);
        // Rejects more than 64 spells, a repeated spell id (distinct count differs from size) or
        // more than 128 rules in total; 64 spells with 2 rules each gives 128 and passes, while
        // one more rule fails even though each spell alone may hold 16.
        if (spells.size() > 64
                || spells.stream().map(Spell::id).distinct().count() != spells.size()
                || spells.stream().mapToInt(spell -> spell.rules().size()).sum() > 128) throw new IllegalArgumentException("Select at most 64 different spells and 128 usage rules");
    }
    public enum Role { SELF_HEAL, SELF_BUFF, SELF_ESCAPE, ALLY_HEAL, ALLY_BUFF, ENEMY, TARGET_ENEMY, ENEMY_CLOSE, SUMMON, SUMMON_CONTROL, COUNTER }
    public enum When { AUTO, COMBAT, PEACE }
    public record Rule(Role role, When when, boolean atPosition, int priority, double healthPercent, double range,
                       double triggerDistance) {
        /**
         * Priority 1–3, health 1–100, trigger distance 0–128; range is -1 or 1–128. The isFinite
         * checks matter because NaN fails every comparison and would otherwise pass.
         */
        public Rule { Objects.requireNonNull(role); Objects.requireNonNull(when); if (priority < 1 || priority > 3 || !Double.isFinite(healthPercent) || healthPercent < 1 || healthPercent > 100 || !Double.isFinite(range) || (range != -1 && (range < 1 || range > 128)) || !Double.isFinite(triggerDistance) || triggerDistance < 0 || triggerDistance > 128) throw new IllegalArgumentException("Invalid mage usage rule"); }
        public static Rule defaults(Role role) { return new Rule(role, When.AUTO, false, 2, 50, -1, 3); }
    }
    public record Spell(String id, boolean enabled, int level, double cooldownSeconds, List<Rule> rules,
                        SoundOverridesSpec sounds) {
        public Spell(String id, boolean enabled, int level, double cooldownSeconds, List<Rule> rules) {
            this(id, enabled, level, cooldownSeconds, rules, SoundOverridesSpec.DEFAULT);
        }
        public Spell {
            sounds = sounds == null ? SoundOverridesSpec.DEFAULT : sounds;
            EntitySpec.resource(id); rules = List.copyOf(Objects.requireNonNull(rules));
            // Cooldown is either -1 or 0–86400 seconds; a spell needs 1–16 rules, which is why
            // defaults supplies one ENEMY rule.
            if (level < 1 || level > 1_000_000 || !Double.isFinite(cooldownSeconds) || (cooldownSeconds != -1 && (cooldownSeconds < 0 || cooldownSeconds > 86400)) || rules.isEmpty() || rules.size() > 16)
                throw new IllegalArgumentException("Invalid mage spell settings");
        }
        public Spell withSounds(SoundOverridesSpec value) { return new Spell(id, enabled, level, cooldownSeconds, rules, value); }
        public static Spell defaults(String id) { return new Spell(id, true, 1, -1, List.of(Rule.defaults(Role.ENEMY))); }
    }
}
