/*
 * Describes how a unit breaks blocks: an overall Mode, five per-tier permissions with dig times,
 * six door, gate and trapdoor permissions, several flags, timing, pattern and tree-clearing
 * settings. Shorter constructors chain down to the canonical one and fill the omitted fields with
 * fixed defaults. The compact constructor copies both lists, checks their sizes and forces
 * autonomousDigging to false.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import java.util.List;
import java.util.Objects;

public record BlockBreakingSpec(Mode mode, List<Tier> tiers, boolean swing, boolean retaliate,
        boolean dropBlocks, boolean automatic, boolean autonomousDigging, List<Tier> passages,
        Timing timing, Pattern pattern, TreeClearingSpec trees) {
    /**
     * Passes eight arguments, so it goes through the constructor below and takes INSTANT, BATCH
     * and TreeClearingSpec.DEFAULT; only tier 1 is enabled.
     */
    public static final BlockBreakingSpec DEFAULT = new BlockBreakingSpec(Mode.OFF,
            List.of(new Tier(true, 1D), new Tier(false, 3D), new Tier(false, 5D),
                    new Tier(false, 10D), new Tier(false, 20D)),
            true, true, true, false, false,
            List.of(new Tier(true, 3D), new Tier(false, 10D), new Tier(true, 3D),
                    new Tier(false, 10D), new Tier(true, 3D), new Tier(false, 10D)));
    public BlockBreakingSpec(Mode mode, List<Tier> tiers, boolean swing, boolean retaliate,
            boolean dropBlocks, boolean automatic, boolean autonomousDigging, List<Tier> passages) {
        this(mode, tiers, swing, retaliate, dropBlocks, automatic, false, passages,
                Timing.INSTANT, Pattern.BATCH, TreeClearingSpec.DEFAULT);
    }
    public BlockBreakingSpec(Mode mode, List<Tier> tiers, boolean swing, boolean retaliate,
            boolean dropBlocks, boolean automatic) {
        // With no passage list given, the passages are derived from the wood and stone tiers by
        // legacyPassages.
        this(mode, tiers, swing, retaliate, dropBlocks, automatic, false, legacyPassages(tiers));
    }
    public BlockBreakingSpec(Mode mode, List<Tier> tiers, boolean swing, boolean retaliate, boolean dropBlocks) {
        this(mode, tiers, swing, retaliate, dropBlocks, false);
    }
    public BlockBreakingSpec(Mode mode, List<Tier> tiers, boolean swing) {
        this(mode, tiers, swing, true, true);
    }
    public BlockBreakingSpec {
        Objects.requireNonNull(mode);
        // List.copyOf returns an unmodifiable copy and throws on a null list or a null element, so
        // later changes to the caller's list cannot reach this record.
        tiers = List.copyOf(tiers);
        if (tiers.size() != 5) throw new IllegalArgumentException("Exactly five breaking tiers are required");
        passages = List.copyOf(passages);
        // The size must equal the number of Passage constants, because passage(kind) indexes this
        // list by ordinal.
        if (passages.size() != Passage.values().length) {
            throw new IllegalArgumentException("Exactly six passage permissions are required");
        }
        // Autonomous digging is not user-editable; any supplied value is ignored.
        autonomousDigging = false;
        Objects.requireNonNull(timing);
        Objects.requireNonNull(pattern);
        Objects.requireNonNull(trees);
    }

    public static List<Tier> legacyPassages(List<Tier> tiers) {
        if (tiers.size() != 5) throw new IllegalArgumentException("Exactly five breaking tiers are required");
        // Order follows Passage: each wooden kind copies tier 3 (index 2) and each iron kind
        // copies tier 4 (index 3), so WOODEN_DOOR gets tier 3 and IRON_DOOR gets tier 4.
        return List.of(tiers.get(2), tiers.get(3), tiers.get(2),
                tiers.get(3), tiers.get(2), tiers.get(3));
    }

    /**
     * Levels are one-based: level 1 reads index 0, and a level below 1 or above 5 throws
     * IndexOutOfBoundsException.
     */
    public Tier tier(int level) { return tiers.get(level - 1); }

    public Tier passage(Passage kind) { return passages.get(kind.ordinal()); }

    public enum Mode { OFF, DIG, BREAK_THROUGH }

    public enum Timing {
        INSTANT("Instant"), TIMED("Timed");

        private final String label;
        Timing(String label) { this.label = label; }
        public String label() { return label; }
    }
    public enum Pattern {
        SINGLE("Single block"), BATCH("Batch");

        private final String label;
        Pattern(String label) { this.label = label; }
        public String label() { return label; }
    }

    public enum Passage {
        WOODEN_DOOR("Wooden doors"), IRON_DOOR("Iron doors"), WOODEN_GATE("Wooden fence gates"),
        IRON_GATE("Iron fence gates"), WOODEN_TRAPDOOR("Wooden trapdoors"),
        IRON_TRAPDOOR("Iron trapdoors");

        private final String label;

        Passage(String label) { this.label = label; }

        public String label() { return label; }
    }
    public record Tier(boolean enabled, double seconds) {
        public Tier {
            // Accepts 0.05 to 3600 seconds inclusive; the isFinite check also rejects NaN, which
            // would otherwise pass both comparisons.
            if (!Double.isFinite(seconds) || seconds < .05D || seconds > 3600D) {
                throw new IllegalArgumentException("Dig time must be between 0.05 and 3600 seconds");
            }
        }
    }
}
