/*
 * Defines a spawn group rule and its members as records whose constructors check every setting and
 * throw IllegalArgumentException when one is out of bounds. The placement fields (biomes, height,
 * light, time of day, player distance) feed accepts. The pricing fields feed joinCosts and
 * joinXpLevels, which let a member's own price replace the group-wide one. Shorter constructors
 * chain downward and set the trailing booleans they omit to false. defaults builds a disabled
 * one-member rule from a unit template.
 */
package com.garmera.hywrecruitmentmanager.natural;

import com.garmera.hywrecruitmentmanager.combat.data.CombatStance;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.EntitySpec;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record NaturalSpawnRule(String id, String name, boolean enabled, int weight, double chance, int intervalSeconds, int maxAlive,
                                String dimension, List<String> biomes, int minY, int maxY, int minLight, int maxLight, Time time,
                                int minPlayerDistance, int maxPlayerDistance,
                                Alignment alignment, boolean controllable, CombatStance strategy, boolean hold, List<CostOption> joinCosts, int joinXpLevels,
                                Map<String, Alignment> teamRelations, List<Member> members, String leaderMember,
                                boolean recruitmentEnabled,
                                boolean affectedByPeaceful, boolean allowFriendlyPlayerAttacks) {
    public NaturalSpawnRule {
        // The parsed UUID is discarded, so this only rejects an id that is not a valid UUID
        // string.
        UUID.fromString(id);
        name = UnitTemplate.text(name, 64);
        dimension = EntitySpec.resource(dimension);
        // The results of EntitySpec.resource are discarded, so the biome strings are stored
        // exactly as given.
        biomes = List.copyOf(biomes); biomes.forEach(EntitySpec::resource);
        // Copying means later changes to the caller's collections cannot alter the rule;
        // List.copyOf and Map.copyOf also reject null collections and null elements.
        members = List.copyOf(members); joinCosts = List.copyOf(joinCosts); teamRelations = Map.copyOf(teamRelations);
        Objects.requireNonNull(time); Objects.requireNonNull(alignment); Objects.requireNonNull(strategy);
        // Member maximums may not sum above 128: maximums 64, 64 and 1 give 129 and are rejected.
        // Members with duplicate keys are also caught, because distinct() then yields fewer keys
        // than members.
        if (weight < 1 || weight > 10_000 || !Double.isFinite(chance) || chance < 0 || chance > 1
                || intervalSeconds < 1 || intervalSeconds > 86_400 || maxAlive < 1 || maxAlive > 1024
                || minY < -2048 || maxY > 2048 || minY > maxY || minLight < 0 || maxLight > 15 || minLight > maxLight
                || minPlayerDistance < 0 || maxPlayerDistance < minPlayerDistance || maxPlayerDistance > 256 || biomes.size() > 256
                || members.isEmpty() || members.size() > 16 || members.stream().mapToInt(Member::maximum).sum() > 128
                || members.stream().map(Member::key).distinct().count() != members.size()
                || joinCosts.isEmpty() || joinCosts.size() > 8 || joinXpLevels < 0 || joinXpLevels > 100_000
                || teamRelations.size() > 128) throw new IllegalArgumentException("Invalid natural spawn settings.");
        // Every member's minimum must fit within the population cap at the same time: minimums 3
        // and 2 against maxAlive 4 give 5 and fail.
        if (members.stream().mapToInt(Member::minimum).sum() > maxAlive)
            throw new IllegalArgumentException("Population limit is smaller than the minimum group size.");
        // A null leader becomes the empty string, which skips the membership check below.
        leaderMember = leaderMember == null ? "" : leaderMember;
        if (!leaderMember.isEmpty() && !members.stream().map(Member::key).toList().contains(leaderMember))
            throw new IllegalArgumentException("Leader must be a member of this group.");
        for (String team : teamRelations.keySet()) {
            // A "hyw:" key must be followed by a valid UUID. Any other key must start with
            // "minecraft:" and be 11–150 characters long, so the bare prefix (10 characters)
            // fails.
            if (team.startsWith("hyw:")) { UUID.fromString(team.substring(4)); continue; }
            if (!team.startsWith("minecraft:") || team.length() < 11 || team.length() > 150)
                throw new IllegalArgumentException("Invalid team reference.");
        }
    }
    /**
     * Same as the full constructor, with allowFriendlyPlayerAttacks set to false.
     */
    public NaturalSpawnRule(String id, String name, boolean enabled, int weight, double chance, int intervalSeconds,
                            int maxAlive, String dimension, List<String> biomes, int minY, int maxY, int minLight, int maxLight,
                            Time time, int minPlayerDistance, int maxPlayerDistance,
                            Alignment alignment, boolean controllable, CombatStance strategy, boolean hold,
                            List<CostOption> joinCosts, int joinXpLevels,
                            Map<String, Alignment> teamRelations, List<Member> members, String leaderMember,
                            boolean recruitmentEnabled, boolean affectedByPeaceful) {
        this(id, name, enabled, weight, chance, intervalSeconds, maxAlive, dimension, biomes, minY, maxY, minLight, maxLight,
                time, minPlayerDistance, maxPlayerDistance, alignment,
                controllable, strategy, hold, joinCosts, joinXpLevels, teamRelations, members, leaderMember, recruitmentEnabled,
                affectedByPeaceful, false);
    }
    /**
     * Chains through the overload above, so both affectedByPeaceful and allowFriendlyPlayerAttacks
     * end up false.
     */
    public NaturalSpawnRule(String id, String name, boolean enabled, int weight, double chance, int intervalSeconds,
                            int maxAlive, String dimension, List<String> biomes, int minY, int maxY, int minLight, int maxLight,
                            Time time, int minPlayerDistance, int maxPlayerDistance,
                            Alignment alignment, boolean controllable, CombatStance strategy, boolean hold,
                            List<CostOption> joinCosts, int joinXpLevels,
                            Map<String, Alignment> teamRelations, List<Member> members, String leaderMember,
                            boolean recruitmentEnabled) {
        this(id, name, enabled, weight, chance, intervalSeconds, maxAlive, dimension, biomes, minY, maxY, minLight, maxLight,
                time, minPlayerDistance, maxPlayerDistance, alignment,
                controllable, strategy, hold, joinCosts, joinXpLevels, teamRelations, members, leaderMember, recruitmentEnabled,
                false);
    }
    /**
     * Chains down with recruitmentEnabled false, which also leaves the two later flags false.
     */
    public NaturalSpawnRule(String id, String name, boolean enabled, int weight, double chance, int intervalSeconds,
                            int maxAlive, String dimension, List<String> biomes, int minY, int maxY, int minLight, int maxLight,
                            Time time, int minPlayerDistance, int maxPlayerDistance,
                            Alignment alignment, boolean controllable, CombatStance strategy, boolean hold,
                            List<CostOption> joinCosts, int joinXpLevels,
                            Map<String, Alignment> teamRelations, List<Member> members, String leaderMember) {
        this(id, name, enabled, weight, chance, intervalSeconds, maxAlive, dimension, biomes, minY, maxY, minLight, maxLight,
                time, minPlayerDistance, maxPlayerDistance, alignment, controllable, strategy, hold,
                joinCosts, joinXpLevels, teamRelations, members, leaderMember,
                false);
    }

    /**
     * Member guarantees that joinCosts and joinXpLevels are both null or both set. This method and
     * joinXpLevels therefore always take the price from the same source.
     */
    public List<CostOption> joinCosts(Member member) {
        return member.joinCosts() == null ? joinCosts : member.joinCosts();
    }
    public int joinXpLevels(Member member) {
        return member.joinXpLevels() == null ? joinXpLevels : member.joinXpLevels();
    }

    /**
     * Disabled, weight 10, chance 1, every 30 seconds, up to 32 alive in the overworld at any
     * biome, Y -64..320, any light, day or night, 80–128 blocks from players, hostile. It has one
     * free "Join army" option, zero XP and recruitment off. The rule id and the member key are new
     * random UUIDs.
     */
    public static NaturalSpawnRule defaults(UnitTemplate template) {
        return new NaturalSpawnRule(UUID.randomUUID().toString(), template.name(), false, 10, 1, 30, 32,
                "minecraft:overworld", List.of(), -64, 320, 0, 15, Time.BOTH, 80, 128, Alignment.HOSTILE,
                false, CombatStance.FREE_FIGHT, false, List.of(new CostOption("Join army", List.of())), 0,
                Map.of(), List.of(new Member(UUID.randomUUID().toString(), template, 1, 1)), "", false);
    }

    public boolean accepts(int y, int light, long dayTime, String biome, double nearestPlayerDistance) {
        // floorMod keeps negative times in 0..23999: -1000 becomes 23000, which is night. 36000
        // becomes 12000, which is also night, because day is strictly below 12000.
        long time = Math.floorMod(dayTime, 24_000L); boolean day = time < 12_000L;
        // All bounds are inclusive, and an empty biome list matches any biome.
        return y >= minY && y <= maxY && light >= minLight && light <= maxLight && (biomes.isEmpty() || biomes.contains(biome))
                && nearestPlayerDistance >= minPlayerDistance && nearestPlayerDistance <= maxPlayerDistance
                && (this.time == Time.BOTH || this.time == Time.DAY && day || this.time == Time.NIGHT && !day);
    }

    public enum Time { BOTH, DAY, NIGHT }
    public enum Alignment { FRIENDLY, NEUTRAL, HOSTILE }
    /**
     * One unit type in the group. A null joinCosts and joinXpLevels pair means it uses the group's
     * price.
     */
    public record Member(String key, UnitTemplate template, int minimum, int maximum, List<CostOption> joinCosts,
                         Integer joinXpLevels, NaturalLootSettings loot) {
        /**
         * No price override, and the loot becomes NaturalLootSettings.defaults() in the compact
         * constructor.
         */
        public Member(String key, UnitTemplate template, int minimum, int maximum) {
            this(key, template, minimum, maximum, null, null, null);
        }
        public Member(String key, UnitTemplate template, int minimum, int maximum,
                      List<CostOption> joinCosts, Integer joinXpLevels) {
            this(key, template, minimum, maximum, joinCosts, joinXpLevels, null);
        }
        public Member {
            UUID.fromString(key); Objects.requireNonNull(template);
            // Null loot becomes the default settings, so loot() never returns null after
            // construction.
            loot = loot == null ? NaturalLootSettings.defaults() : loot;
            // Each member spawns between 1 and 64 units, with the minimum not above the maximum.
            if (minimum < 1 || maximum < minimum || maximum > 64)
                throw new IllegalArgumentException("Member count must be 1–64, with minimum <= maximum.");
            if ((joinCosts == null) != (joinXpLevels == null))
                throw new IllegalArgumentException("Member recruitment costs and XP must be specified together.");
            if (joinCosts != null) {
                joinCosts = List.copyOf(joinCosts);
                // The bounds are the same as the group-wide price: 1–8 cost options and 0–100000
                // XP levels.
                if (joinCosts.isEmpty() || joinCosts.size() > 8 || joinXpLevels < 0 || joinXpLevels > 100_000)
                    throw new IllegalArgumentException("Invalid member recruitment price.");
            }
        }

        /**
         * Builds a new Member, so validation runs again; passing null yields the default loot.
         */
        public Member withLoot(NaturalLootSettings settings) {
            return new Member(key, template, minimum, maximum, joinCosts, joinXpLevels, settings);
        }
    }
}
