/*
 * Picks held items per hand for melee and ranged combat: fixed item ids for four hand slots,
 * optional weighted pools that take their place, the distances that separate melee from ranged,
 * and an idle delay. The compact constructor validates every id and pool and copies the pools into
 * unmodifiable collections. choose then draws from a hand's pool or falls back to that hand's
 * fixed item.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import com.garmera.hywrecruitmentmanager.editor.runtime.ItemStackSelection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.RandomSource;

public record LoadoutSpec(
        boolean enabled, Mode mode, String meleeMain, String meleeOff, String rangedMain, String rangedOff,
        double meleeDistance, double rangedDistance, double idleSeconds,
        Map<String, List<RandomSpawnSpec.Weighted<String>>> randomHands) {
    public LoadoutSpec(boolean enabled, Mode mode, String meleeMain, String meleeOff, String rangedMain,
                       String rangedOff, double meleeDistance, double rangedDistance, double idleSeconds) {
        this(enabled, mode, meleeMain, meleeOff, rangedMain, rangedOff, meleeDistance, rangedDistance,
                idleSeconds, Map.of());
    }

    /**
     * Each mode carries a fixed integer id, and fromId throws for any id other than 0, 1 or 2.
     */
    public enum Mode {
        AUTO(0), RANGED(1), MELEE(2);
        private final int id; Mode(int id) { this.id = id; }
        public int id() { return id; }
        public static Mode fromId(int id) { for (Mode mode : values()) if (mode.id == id) return mode; throw new IllegalArgumentException("Unknown combat form"); }
    }

    /**
     * The default distances are about 5.48 and 5.92, the square roots of 30 and 35.
     */
    public static final LoadoutSpec DEFAULT = new LoadoutSpec(
            false, Mode.AUTO, "", "", "", "", Math.sqrt(30), Math.sqrt(35), 5);

    public LoadoutSpec {
        Objects.requireNonNull(mode, "mode");
        LinkedHashMap<String, List<RandomSpawnSpec.Weighted<String>>> pools = new LinkedHashMap<>();
        if (randomHands != null) for (Map.Entry<String, List<RandomSpawnSpec.Weighted<String>>> entry : randomHands.entrySet()) {
            // Only the four hand names are accepted as pool keys, each pool may hold at most 64
            // choices, and every choice's item id is validated.
            if (!Set.of("meleeMain", "meleeOff", "rangedMain", "rangedOff").contains(entry.getKey())
                    || entry.getValue().size() > 64) throw new IllegalArgumentException("Invalid weapon set pool");
            for (RandomSpawnSpec.Weighted<String> choice : entry.getValue()) validate(choice.value());
            pools.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        randomHands = Map.copyOf(pools);
        meleeMain = validate(meleeMain); meleeOff = validate(meleeOff);
        rangedMain = validate(rangedMain); rangedOff = validate(rangedOff);
        // Ranged distance must be strictly greater than melee distance, and both must lie within
        // 0.1–128.
        if (!finite(meleeDistance, .1, 128) || !finite(rangedDistance, .1, 128) || rangedDistance <= meleeDistance
                || !finite(idleSeconds, 0, 86_400))
            throw new IllegalArgumentException("Melee distance must be smaller than ranged distance; "
                    + "distances: 0.1–128, idle delay: 0–86400 seconds.");
    }

    public String choose(String hand, RandomSource random) {
        List<RandomSpawnSpec.Weighted<String>> pool = randomHands.getOrDefault(hand, List.of());
        // With no pool for the hand, that hand's fixed id is returned; names other than the four
        // hands throw.
        if (pool.isEmpty()) return switch (hand) {
            case "meleeMain" -> meleeMain; case "meleeOff" -> meleeOff;
            case "rangedMain" -> rangedMain; case "rangedOff" -> rangedOff;
            default -> throw new IllegalArgumentException("Unknown hand");
        };
        // The value from m_188500_ is scaled by the total weight, then each weight is subtracted
        // in order until the remainder drops below zero. With weights 1 and 3 and a scaled pick of
        // 2.0, the second value is chosen. If no entry is hit, the last one is returned.
        double pick = random.m_188500_() * pool.stream().mapToDouble(RandomSpawnSpec.Weighted::weight).sum();
        for (RandomSpawnSpec.Weighted<String> value : pool) if ((pick -= value.weight()) < 0) return value.value();
        return pool.get(pool.size() - 1).value();
    }

    /**
     * Null and blank ids become the empty string; any other id goes to
     * ItemStackSelection.validate, and its return value is not used.
     */
    private static String validate(String id) { id = id == null ? "" : id;
        if(!id.isBlank()) ItemStackSelection.validate(id); return id.isBlank()?"":id; }
    private static boolean finite(double value, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum; }
}
