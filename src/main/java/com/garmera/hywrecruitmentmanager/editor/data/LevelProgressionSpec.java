/*
 * Configures level progression: a level cap, an experience cost per level, and up to 64 attribute
 * growth rules, each for a different attribute id. advance turns an experience award into a new
 * level plus leftover experience, and Growth.modifier gives the attribute bonus for a number of
 * levels.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.List;

public record LevelProgressionSpec(boolean enabled, int maxLevel, int xpPerLevel, List<Growth> attributes) {
    public enum Operation { ADD, MULTIPLY }

    public record Growth(String attribute, Operation operation, double amount) {
        public Growth { attribute = EntitySpec.resource(attribute);
            if (operation == null || !Double.isFinite(amount) || amount < (operation == Operation.ADD ? 0 : .001)
                    || amount > (operation == Operation.ADD ? 1_000_000 : 100))
                throw new IllegalArgumentException("Invalid level attribute growth"); }
        /**
         * Levels are clamped to 0–511. ADD grows linearly, so 0.25 over 4 levels gives 1.0.
         * MULTIPLY compounds and then subtracts 1, giving the gain over the base, so 1.1 over 2
         * levels gives 0.21.
         */
        public double modifier(int levels) { levels = Math.max(0, Math.min(511, levels));
            return operation == Operation.ADD ? Math.min(1_000_000, amount * levels)
                    : Math.min(1_000_000, Math.pow(amount, levels)) - 1; }
    }

    public static final List<Growth> STANDARD = List.of(
            new Growth("minecraft:generic.max_health", Operation.ADD, 1),
            new Growth("minecraft:generic.attack_damage", Operation.ADD, .25));
    public static final LevelProgressionSpec DEFAULT = new LevelProgressionSpec(false, 100, 20, STANDARD);

    public LevelProgressionSpec { attributes = attributes == null ? STANDARD : List.copyOf(attributes);
        if (maxLevel < 1 || maxLevel > 512 || xpPerLevel < 1 || xpPerLevel > 1_000_000
                || attributes.size() > 64 || attributes.stream().map(Growth::attribute).distinct().count() != attributes.size())
            throw new IllegalArgumentException("Invalid level progression settings"); }

    public record Advance(int level, long experience) {}
    /**
     * Leaving level L costs L times xpPerLevel. With 20 per level, starting at level 1 with 70
     * experience, the loop spends 20 and then 40 and stops at level 3 with 10 left.
     */
    public Advance advance(int level, long experience, int award) {
        level = Math.max(1, Math.min(512, level)); experience = Math.max(0, Math.min(512_000_000, experience));
        // If progression is disabled or the level is already at the cap, the clamped inputs are
        // returned and the award is dropped; negative awards count as zero.
        if (!enabled || level >= maxLevel) return new Advance(level, experience);
        experience = Math.min(512_000_000, experience + Math.max(0, award));
        while (level < maxLevel && experience >= (long) level * xpPerLevel) experience -= (long) level++ * xpPerLevel;
        return new Advance(level, experience);
    }
}
